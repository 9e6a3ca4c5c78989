/*
 * Parses expressions that join comparisons of numbers and variables with && and ||, and evaluates
 * them against a context to 1, 0 or 2. It checks printing with full parentheses, and checks that
 * type errors are refused when parsing.
 */
package com.dorbevel.parser;

import static org.junit.Assert.*;

import com.dorbevel.compiler.CompilationException;

import org.junit.Test;

public class ExpressionParserTest
{
  /**
   * Comparisons on numbers and variables, joined by && and ||; a value that is no number gives
   * 2 unless the other side decides; a comparison used as a number is refused.
   */
  @Test
  public void evaluatesComparisons() throws Exception
  {
    ExpressionParser parser = new ExpressionParser();
    ExpressionContext context = new ExpressionContext();
    context.setValue( "a", Integer.valueOf( 3 ) );
    // A numeric string compares as its number, while "many" is no number.
    context.setValue( "b", "4.5" );
    context.setValue( "c", "many" );

    // With a = 3 and b = 4.5, 3 < 4.5, 4.5 >= 4.5 and 3 <= 3 all hold, giving 1.
    assertEquals( 1, evaluate( parser, "a < b && b >= 4.5 && a <= 3", context ) );
    // a == 3 holds, but b <> 4.5 is false and 3 > 10 is false, so the || gives 0 and so does the
    // whole.
    assertEquals( 0, evaluate( parser, "a == 3 && (b <> 4.5 || a > 10)", context ) );
    assertEquals( 1, evaluate( parser, "a != b && a > -1", context ) );
    assertEquals( 2, evaluate( parser, "c > 1", context ) );
    // The left side gives 2, but 3 < 5 is true and decides the ||.
    assertEquals( 1, evaluate( parser, "c > 1 || a < 5", context ) );

    StringBuffer text = new StringBuffer();
    parser.parse( "a<=b || a!=2" ).write( text, context, null );
    // Writing puts each comparison and each join in parentheses, with single spaces around
    // operators.
    assertEquals( "((a <= b) || (a != 2))", text.toString() );

    try
    {
      parser.parse( "(a < b) < 3" );
      fail( "a comparison is no number" );
    } catch( CompilationException e )
    {
      assertTrue( e.getMessage(), e.getMessage().indexOf( "numeric" ) >= 0 );
    }

    try
    {
      // Bare variables cannot stand as && operands.
      parser.parse( "a && b" );
      fail( "a number is no boolean" );
    } catch( CompilationException e )
    {
    }
  }

  private static int evaluate( ExpressionParser parser, String text, ExpressionContext context ) throws CompilationException
  {
    // The cast holds because each text passed here parses to a BooleanExpression.
    return ((BooleanExpression) parser.parse( text )).evaluate( context );
  }
}
