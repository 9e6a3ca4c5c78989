/*
 * Compares two numeric sub-expressions with less-than and writes them in parentheses with the
 * context's less sign.
 */
package com.dorbevel.parser;

public class LessExpression implements BooleanExpression
{
  private NumberExpression left, right;

  public LessExpression( NumberExpression left, NumberExpression right )
  {
    this.left = left;
    this.right = right;
  }

  /**
   * Returns 1 when left is below right and 0 otherwise, so 3 and 5 give 1; a NumberFormatException
   * from either operand gives 2.
   */
  public int evaluate( ExpressionContext context )
  {
    try
    {
      if( left.evaluate( context ) < right.evaluate( context ) )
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
    // The whole comparison is parenthesized whatever the parent is, and this node is passed as the
    // parent of both operands.
    buffer.append( '(' );
    left.write( buffer, context, this );
    buffer.append( ' ' );
    buffer.append( context.getLessSign() );
    buffer.append( ' ' );
    right.write( buffer, context, this );
    buffer.append( ')' );
  }
}
