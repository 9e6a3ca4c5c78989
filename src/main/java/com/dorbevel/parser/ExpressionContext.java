package com.dorbevel.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of the named variables that expressions are evaluated against, and the operator
 * signs they are written with. The signs are those of the parser's own syntax; a subclass may
 * write another dialect (e.g. SQL's "=" and "<>").
 */
public class ExpressionContext
{
  private Map values;

  public ExpressionContext()
  {
    this( new HashMap() );
  }

  public ExpressionContext( Map values )
  {
    this.values = values;
  }

  public void setValue( String name, Object value )
  {
    values.put( name, value );
  }

  /**
   * A Number gives its double value, anything else is parsed as text. An unknown name or a text
   * that is no number throws NumberFormatException.
   */
  public double getValue( String name ) throws NumberFormatException
  {
    Object value = values.get( name );

    if( value == null )
      throw new NumberFormatException( "No value for '" + name + "'" );
    if( value instanceof Number )
      return ((Number) value).doubleValue();

    return Double.parseDouble( value.toString().trim() );
  }

  public String getLessSign()
  {
    return "<";
  }

  public String getLessOrEqualsSign()
  {
    return "<=";
  }

  public String getMoreSign()
  {
    return ">";
  }

  public String getMoreOrEqualsSign()
  {
    return ">=";
  }

  public String getBooleanEqualsSign()
  {
    return "==";
  }

  /**
   * Writes "(left != right)". self is the not-equals expression, the parent of both operands.
   */
  public void writeNotEquals( StringBuffer buffer,
                              NumberExpression left,
                              NumberExpression right,
                              Expression self,
                              Expression parent )
  {
    buffer.append( '(' );
    left.write( buffer, this, self );
    buffer.append( " != " );
    right.write( buffer, this, self );
    buffer.append( ')' );
  }
}
