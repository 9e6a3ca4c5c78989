/*
 * Base for operator types whose operands are numeric expressions: the generic parse narrows both
 * operands and passes them to the typed overload that subclasses implement.
 */
package com.dorbevel.parser;

import com.dorbevel.compiler.CompilationException;

abstract public class NumberExpressionType implements ExpressionType
{
  abstract public boolean implies( String sign );

  public Expression parse( ExpressionParser parser,
                           String sign,
                           Expression left,
                           Expression right )
    throws CompilationException
  {
    // A ClassCastException from the casts or from inside the typed overload becomes a
    // CompilationException asking for a numeric value; null operands pass the casts unchanged.
    try
    {
      return parse( parser, sign, (NumberExpression) left, (NumberExpression) right );
    } catch( ClassCastException e )
    {
      throw new CompilationException( "Invalid operator arguments, expected a numeric value" );
    }
  }

  abstract public Expression parse( ExpressionParser parser,
                                    String sign,
                                    NumberExpression left,
                                    NumberExpression right )
    throws CompilationException;
}
