/*
 * Compares two numeric sub-expressions with less-or-equal and writes them in parentheses with the
 * context's less-or-equal sign.
 */
package com.dorbevel.parser;

public class LessOrEqualsExpression implements BooleanExpression
{
  private NumberExpression left, right;

  public LessOrEqualsExpression( NumberExpression left, NumberExpression right )
  {
    this.left = left;
    this.right = right;
  }

  /**
   * Returns 1 when left does not exceed right and 0 otherwise, so 5 and 5 give 1; a
   * NumberFormatException from either operand gives 2.
   */
  public int evaluate( ExpressionContext context )
  {
    try
    {
      if( left.evaluate( context ) <= right.evaluate( context ) )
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
    // The output has the form of left, sign and right inside one pair of parentheses.
    buffer.append( '(' );
    left.write( buffer, context, this );
    buffer.append( ' ' );
    buffer.append( context.getLessOrEqualsSign() );
    buffer.append( ' ' );
    right.write( buffer, context, this );
    buffer.append( ')' );
  }
}
