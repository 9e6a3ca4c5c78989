package com.dorbevel.parser;

public interface NumberExpression extends Expression
{
  /**
   * Throws NumberFormatException when the value is unknown or is no number.
   */
  public double evaluate( ExpressionContext context ) throws NumberFormatException;
}
