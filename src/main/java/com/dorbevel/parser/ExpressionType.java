package com.dorbevel.parser;

import com.dorbevel.compiler.CompilationException;

/**
 * One kind of binary operator the parser knows.
 */
public interface ExpressionType
{
  /**
   * True when this type handles the operator sign, e.g. "<=".
   */
  public boolean implies( String sign );

  /**
   * Builds the expression for "left sign right"; wrong operand kinds give a CompilationException.
   */
  public Expression parse( ExpressionParser parser,
                           String sign,
                           Expression left,
                           Expression right )
    throws CompilationException;
}
