package com.dorbevel.parser;

/**
 * A parsed expression. Evaluation lives in the sub-interfaces, since boolean and numeric
 * expressions return different types.
 */
public interface Expression
{
  /**
   * Appends the text of this expression, with the operator signs the context gives; parent is the
   * enclosing expression or null.
   */
  public void write( StringBuffer buffer,
                     ExpressionContext context,
                     Expression parent );
}
