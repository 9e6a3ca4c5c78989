/*
 * Tests two numeric sub-expressions for inequality, returning 1 or 0, or 2 when an operand throws
 * NumberFormatException.
 */
package com.dorbevel.parser;

public class NotEqualsExpression implements BooleanExpression
{
  private NumberExpression left, right;

  public NotEqualsExpression( NumberExpression left, NumberExpression right )
  {
    this.left = left;
    this.right = right;
  }

  public int evaluate( ExpressionContext context )
  {
    try
    {
      // So 3 and 4 give 1, and 4 and 4 give 0.
      if( left.evaluate( context ) != right.evaluate( context ) )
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
    // Unlike the ordered comparisons, the text form is left to the context, which receives both
    // operands, this node and its parent.
    context.writeNotEquals( buffer, left, right, this, parent );
  }
}
