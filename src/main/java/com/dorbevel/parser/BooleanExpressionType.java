/*
 * Base for operator types whose operands are boolean expressions: the generic parse narrows both
 * operands and passes them to the typed overload that subclasses implement.
 */
package com.dorbevel.parser;

import com.dorbevel.compiler.CompilationException;

abstract public class BooleanExpressionType implements ExpressionType
{
  abstract public boolean implies( String sign );

  public Expression parse( ExpressionParser parser,
                           String sign,
                           Expression left,
                           Expression right )
    throws CompilationException
  {
    // A ClassCastException is reported as a CompilationException whether it comes from the casts
    // or from inside the typed overload; null operands pass the casts unchanged.
    try
    {
      return parse( parser, sign, (BooleanExpression) left, (BooleanExpression) right );
    } catch( ClassCastException e )
    {
      throw new CompilationException( "Invalid operator arguments" );
    }
  }

  abstract public Expression parse( ExpressionParser parser,
                                    String sign,
                                    BooleanExpression left,
                                    BooleanExpression right )
    throws CompilationException;
}
