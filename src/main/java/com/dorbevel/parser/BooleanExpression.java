package com.dorbevel.parser;

public interface BooleanExpression extends Expression
{
  /**
   * Returns 1 for true, 0 for false and 2 when the value could not be decided (an operand was no
   * number).
   */
  public int evaluate( ExpressionContext context );
}
