/*
 * Turns an expression string into an Expression tree in three steps. tokenize splits the text into
 * parentheses, runs of operator characters and number-or-name words. parseLevel climbs the rows of
 * operator types recursively, one call per row, and parseTerm reads numbers, names and
 * parenthesised sub-expressions. The token list and position are instance state shared by these
 * methods during one parse, which is why parse is synchronized and resets both first. The
 * ExpressionType that accepts a sign builds that operator's node; the built-in types give Junction
 * nodes for && and || and comparison nodes over Constant and Variable leaves.
 */
package com.dorbevel.parser;

import com.dorbevel.compiler.CompilationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a small expression language into Expression trees:
 * <pre>
 *   expression := term ( sign term )*      one level per row of types, lowest binding first
 *   term       := number | name | "(" expression ")"
 * </pre>
 * Numbers may carry a leading '-'; names are evaluated through ExpressionContext.getValue. By
 * default "||" binds weaker than "&&", which binds weaker than the comparisons
 * &lt; &lt;= &gt; &gt;= == != &lt;&gt;. Operators of one level group to the left.
 */
public class ExpressionParser
{
  /**
   * Adjacent characters from this set join into one token, so "x>=-1" tokenizes as "x", ">=", "-1"
   * because '-' is not among them.
   */
  private static final String OPERATOR_CHARACTERS = "<>=!&|";

  /**
   * Rows of operator types from weakest to strongest binding; row level+1 binds tighter than row
   * level.
   */
  private ExpressionType[][] levels;
  private List tokens;
  private int position;

  public ExpressionParser()
  {
    // Default precedence: || weakest, then &&, then the comparisons.
    this( new ExpressionType[][] { { OR }, { AND }, { COMPARISON } } );
  }

  /**
   * levels[0] holds the operator types that bind weakest.
   */
  public ExpressionParser( ExpressionType[][] levels )
  {
    this.levels = levels;
  }

  public synchronized Expression parse( String text ) throws CompilationException
  {
    tokens = tokenize( text );
    // Clears any state left by an earlier parse.
    position = 0;

    Expression expression = parseLevel( 0 );

    // Tokens left after a full expression are an error, e.g. "a > 1)" stops before the ')' and
    // throws here instead of ignoring it.
    if( position < tokens.size() )
      throw new CompilationException( "Unexpected '" + tokens.get( position ) + "' in expression '" + text + "'" );

    return expression;
  }

  private Expression parseLevel( int level ) throws CompilationException
  {
    // Past the strongest row come the operands.
    if( level == levels.length )
      return parseTerm();

    Expression left = parseLevel( level + 1 );

    // Looping here instead of recursing on the right makes one row group to the left: "a && b &&
    // c" becomes ((a && b) && c).
    while( position < tokens.size() )
    {
      String sign = (String) tokens.get( position );
      ExpressionType type = null;

      // The first type in the row whose implies accepts the sign wins.
      for( int i = 0; type == null && i < levels[level].length; i++ )
      {
        if( levels[level][i].implies( sign ) )
          type = levels[level][i];
      }

      // A sign of another row, or a ')', ends this level and is left for the caller.
      if( type == null )
        break;

      position++;
      // The right operand is parsed one row tighter, so it cannot take in another operator of this
      // row.
      left = type.parse( this, sign, left, parseLevel( level + 1 ) );
    }

    return left;
  }

  private Expression parseTerm() throws CompilationException
  {
    if( position >= tokens.size() )
      throw new CompilationException( "Unexpected end of expression" );

    String token = (String) tokens.get( position++ );
    // tokenize adds only non-empty substrings, so every token has a first character.
    char first = token.charAt( 0 );

    if( first == '(' )
    {
      // Inside parentheses parsing restarts at the weakest row.
      Expression expression = parseLevel( 0 );

      if( position >= tokens.size() || !tokens.get( position ).equals( ")" ) )
        throw new CompilationException( "Missing ')' in expression" );

      position++;
      return expression;
    }

    // Digits, '.' and '-' start a number; a token such as "1.2.3" or "-x" fails Double.parseDouble
    // and is reported as an invalid number.
    if( Character.isDigit( first ) || first == '.' || first == '-' )
    {
      try
      {
        // Keeps the source text so that write reproduces the number as typed.
        return new Constant( token, Double.parseDouble( token ) );
      } catch( NumberFormatException e )
      {
        throw new CompilationException( "Invalid number '" + token + "'" );
      }
    }

    // Anything starting like a Java identifier becomes a variable, looked up only when evaluated.
    if( Character.isJavaIdentifierStart( first ) )
      return new Variable( token );

    throw new CompilationException( "Unexpected '" + token + "' in expression" );
  }

  private static List tokenize( String text ) throws CompilationException
  {
    List result = new ArrayList();
    int i = 0;

    while( i < text.length() )
    {
      char c = text.charAt( i );
      int start = i;

      if( Character.isWhitespace( c ) )
      {
        i++;
        continue;
      }

      if( c == '(' || c == ')' )
        i++;
      else if( OPERATOR_CHARACTERS.indexOf( c ) >= 0 )
      {
        // Greedy: "a<=b" gives "<=", but "a<!b" gives "<!", which no type accepts, so parse
        // reports it as unexpected.
        while( i < text.length() && OPERATOR_CHARACTERS.indexOf( text.charAt( i ) ) >= 0 )
          i++;
      } else if( Character.isJavaIdentifierPart( c ) || c == '.' || c == '-' )
      {
        // '-' and '.' may start a word but only '.' may continue one, so "x-1" splits into "x" and
        // "-1".
        i++;
        while( i < text.length() && (Character.isJavaIdentifierPart( text.charAt( i ) ) || text.charAt( i ) == '.') )
          i++;
      } else
        throw new CompilationException( "Unexpected character '" + c + "' in expression '" + text + "'" );

      result.add( text.substring( start, i ) );
    }

    return result;
  }

  private static final ExpressionType OR = new BooleanExpressionType()
  {
    public boolean implies( String sign )
    {
      return sign.equals( "||" );
    }

    public Expression parse( ExpressionParser parser, String sign, BooleanExpression left, BooleanExpression right )
    {
      // false selects ||.
      return new Junction( left, right, false );
    }
  };

  private static final ExpressionType AND = new BooleanExpressionType()
  {
    public boolean implies( String sign )
    {
      return sign.equals( "&&" );
    }

    public Expression parse( ExpressionParser parser, String sign, BooleanExpression left, BooleanExpression right )
    {
      return new Junction( left, right, true );
    }
  };

  private static final ExpressionType COMPARISON = new NumberExpressionType()
  {
    public boolean implies( String sign )
    {
      // Both "!=" and "<>" are accepted as not-equal.
      return sign.equals( "<" ) || sign.equals( "<=" ) || sign.equals( ">" ) || sign.equals( ">=" ) ||
        sign.equals( "==" ) || sign.equals( "!=" ) || sign.equals( "<>" );
    }

    public Expression parse( ExpressionParser parser, String sign, NumberExpression left, NumberExpression right )
    {
      if( sign.equals( "<" ) )
        return new LessExpression( left, right );
      if( sign.equals( "<=" ) )
        return new LessOrEqualsExpression( left, right );
      if( sign.equals( ">" ) )
        return new MoreExpression( left, right );
      if( sign.equals( ">=" ) )
        return new MoreOrEqualsExpression( left, right );
      if( sign.equals( "==" ) )
        return new NumberEqualsExpression( left, right );
      if( sign.equals( "!=" ) )
        return new NumberNotEqualsExpression( left, right );

      // Only "<>" gets here, since implies admits just the seven signs tested above.
      return new NotEqualsExpression( left, right );
    }
  };

  /**
   * "&&" (all true) or "||" (any true). An undecided operand (2) gives 2 unless the other operand
   * already decides the result.
   */
  private static class Junction implements BooleanExpression
  {
    private BooleanExpression left, right;
    private boolean and;

    Junction( BooleanExpression left, BooleanExpression right, boolean and )
    {
      this.left = left;
      this.right = right;
      this.and = and;
    }

    public int evaluate( ExpressionContext context )
    {
      // The operand value that fixes the result alone: 0 for &&, 1 for ||.
      int deciding = and ? 0 : 1;
      int first = left.evaluate( context );

      // Short-circuits: the right operand is not evaluated when the left one decides.
      if( first == deciding )
        return deciding;

      int second = right.evaluate( context );

      if( second == deciding )
        return deciding;

      // Neither operand decided: 2 if either was undecided, else the non-deciding value. For &&, 1
      // and 2 gives 2, and 1 and 1 gives 1.
      return first == 2 || second == 2 ? 2 : 1 - deciding;
    }

    public void write( StringBuffer buffer, ExpressionContext context, Expression parent )
    {
      // Always parenthesised, so the written text keeps this grouping without consulting parent.
      buffer.append( '(' );
      left.write( buffer, context, this );
      buffer.append( and ? " && " : " || " );
      right.write( buffer, context, this );
      buffer.append( ')' );
    }
  }

  private static class Constant implements NumberExpression
  {
    private String text;
    private double value;

    Constant( String text, double value )
    {
      this.text = text;
      this.value = value;
    }

    public double evaluate( ExpressionContext context )
    {
      return value;
    }

    public void write( StringBuffer buffer, ExpressionContext context, Expression parent )
    {
      // Writes the original token, so "-1.50" stays "-1.50" rather than becoming the double's
      // string.
      buffer.append( text );
    }
  }

  private static class Variable implements NumberExpression
  {
    private String name;

    Variable( String name )
    {
      this.name = name;
    }

    public double evaluate( ExpressionContext context ) throws NumberFormatException
    {
      // The value is looked up at each evaluation, so one tree can run against different contexts.
      return context.getValue( name );
    }

    public void write( StringBuffer buffer, ExpressionContext context, Expression parent )
    {
      buffer.append( name );
    }
  }
}
