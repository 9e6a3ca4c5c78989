/*
 * Tests two numeric sub-expressions for equality and writes them in parentheses with the sign from
 * the context.
 */
package com.dorbevel.parser;

public class NumberEqualsExpression implements BooleanExpression
{
  private NumberExpression left, right;

  public NumberEqualsExpression( NumberExpression left, NumberExpression right )
  {
    this.left = left;
    this.right = right;
  }

  /**
   * Returns 1 when both operands evaluate to the same value and 0 otherwise, so 4 and 4 give 1; a
   * NumberFormatException from either operand gives 2.
   */
  public int evaluate( ExpressionContext context )
  {
    try
    {
      if( left.evaluate( context ) == right.evaluate( context ) )
      {
        return 1;
      } else
      {
        return 0;
      }
    } catch( NumberFormatException e )
    {
      return 2;
    }
  }

  public void write( StringBuffer buffer,
                     ExpressionContext context,
                     Expression parent )
  {
    // This node is passed as the parent when writing each operand.
    buffer.append( '(' );
    left.write( buffer, context, this );
    buffer.append( ' ' );
    buffer.append( context.getBooleanEqualsSign() );
    buffer.append( ' ' );
    right.write( buffer, context, this );
    buffer.append( ')' );
  }
}
