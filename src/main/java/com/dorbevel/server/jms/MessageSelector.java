/*
 * Compiles a selector string into a tree of Nodes once, then evaluates that tree against each
 * message. The constructor splits the text into tokens, parses them by recursive descent, then
 * drops the tokens. Precedence runs from OR, the loosest, through AND, NOT, comparisons, plus and
 * minus, times and divide, to unary sign. The parse methods share the tokens and position fields.
 * Evaluation yields a Boolean, Long, Double, String or null for unknown.
 */
package com.dorbevel.server.jms;

import com.dorbevel.util.ByteString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;

/**
 * A JMS 1.0.2b message selector: a conditional expression over the header fields JMSDeliveryMode,
 * JMSPriority, JMSMessageID, JMSTimestamp, JMSCorrelationID and JMSType and over the properties,
 * with literals (strings in single quotes, exact and approximate numbers, TRUE, FALSE), the
 * operators NOT AND OR = &lt;&gt; &lt; &lt;= &gt; &gt;= + - * /, [NOT] BETWEEN, [NOT] IN,
 * [NOT] LIKE ... [ESCAPE ...] and IS [NOT] NULL. Evaluation is three-valued: a missing property
 * is NULL and makes a comparison unknown, and only a true result selects a message.
 */
public class MessageSelector
{
  /**
   * Compiled selectors keyed by their exact text; it is read and written only under its own lock.
   */
  private static final Map cache = new HashMap();
  /**
   * These words cannot serve as identifiers: parseUnary rejects them. TRUE and FALSE are handled
   * before this check.
   */
  private static final String[] RESERVED = { "NOT", "AND", "OR", "BETWEEN", "LIKE", "IN", "IS", "NULL", "ESCAPE" };

  protected String text;
  protected Node root;

  /**
   * Parse state only: tokens is set to null once the constructor finishes.
   */
  private List tokens;
  private int position;

  protected static class Node
  {
    /**
     * Each node is one of: a literal ("lit"), an identifier ("id", its name in value), a logical,
     * arithmetic or comparison operator, or "between", "in", "like" or "null". In a "between"
     * node, b is the lower bound and c the upper. In "in", "like" and "null" nodes, not marks the
     * NOT form.
     */
    protected String op;
    protected Object value;
    protected Node a, b, c;
    protected boolean not;
    protected List list;
    protected Pattern pattern;

    protected Node(String op, Node a, Node b)
    {
      this.op = op;
      this.a = a;
      this.b = b;
    }
  }

  /** kind: 0 operator, 1 word (identifier or keyword), 2 literal */
  protected static class Token
  {
    protected int kind;
    protected Object value;

    protected Token(int kind, Object value)
    {
      this.kind = kind;
      this.value = value;
    }
  }

  /**
   * The compiled selector, or null for none (null or blank text).
   */
  public static MessageSelector getSelector(String text)
    throws InvalidSelectorException
  {
    if (text == null || text.trim().length() == 0)
      return null;
    synchronized (cache)
    {
      MessageSelector selector = (MessageSelector) cache.get(text);
      if (selector == null)
      {
        selector = new MessageSelector(text);
        // When more than 1000 selectors are held, the whole cache is emptied before the new one
        // goes in, so it never holds more than 1001.
        if (cache.size() > 1000)
          cache.clear();
        cache.put(text, selector);
      }
      return selector;
    }
  }

  protected MessageSelector(String text)
    throws InvalidSelectorException
  {
    this.text = text;
    tokens = tokenize(text);
    position = 0;
    root = parseOr();
    // Tokens left after a complete expression are an error: in "a = 1 b" parsing stops before b,
    // which is reported.
    if (position < tokens.size())
      throw error("Unexpected '" + ((Token) tokens.get(position)).value + "'");
    tokens = null;
  }

  public boolean isSelected(DorbevelMessage message)
  {
    try
    {
      // A RuntimeException during evaluation, such as ArithmeticException from long division by
      // zero, counts as not selected, as does an unknown (null) result.
      return Boolean.TRUE.equals(evaluate(root, message));
    }
    catch (RuntimeException e)
    {
      return false;
    }
  }

  public String toString()
  {
    return text;
  }

  // parsing //////////////////////////////////////////////////////////////////////////////////

  protected InvalidSelectorException error(String message)
  {
    return new InvalidSelectorException(message + " in message selector \"" + text + "\"");
  }

  protected List tokenize(String s)
    throws InvalidSelectorException
  {
    List list = new ArrayList();
    int n = s.length();
    for (int i = 0; i < n; )
    {
      char c = s.charAt(i);
      if (Character.isWhitespace(c))
        i++;
      else if (c == '\'')
      {
        StringBuffer buffer = new StringBuffer();
        for (i++; ; i++)
        {
          if (i >= n)
            throw error("Unterminated string");
          // Inside a string literal, two quotes stand for one quote: 'it''s' becomes it's.
          if (s.charAt(i) != '\'')
            buffer.append(s.charAt(i));
          else if (i + 1 < n && s.charAt(i + 1) == '\'')
            buffer.append(s.charAt(i++));
          else
            break;
        }
        i++;
        list.add(new Token(2, buffer.toString()));
      }
      else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))
      {
        int start = i;
        boolean approximate = false;
        // A sign is taken only right after e or E, so "1.5e-3" is one token while "1-2" stops at
        // the minus. Any dot, e or sign marks the number approximate: "12" becomes Long 12 and
        // "1.5" becomes Double 1.5.
        while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' || "eE".indexOf(s.charAt(i)) >= 0
                         || "+-".indexOf(s.charAt(i)) >= 0 && "eE".indexOf(s.charAt(i - 1)) >= 0))
          approximate |= !Character.isDigit(s.charAt(i++));
        String number = s.substring(start, i);
        // An L suffix is skipped and keeps the number a Long; an f or d suffix makes it a Double,
        // so "3d" gives 3.0.
        if (i < n && "lL".indexOf(s.charAt(i)) >= 0)
          i++;
        else if (i < n && "fFdD".indexOf(s.charAt(i)) >= 0)
        {
          i++;
          approximate = true;
        }
        try
        {
          // A Long that overflows, such as 99999999999999999999, fails in Long.valueOf and is
          // reported as an invalid number.
          list.add(new Token(2, approximate ? (Object) Double.valueOf(number) : (Object) Long.valueOf(number)));
        }
        catch (NumberFormatException e)
        {
          throw error("Invalid number " + number);
        }
      }
      else if (Character.isJavaIdentifierStart(c))
      {
        int start = i;
        while (i < n && Character.isJavaIdentifierPart(s.charAt(i)))
          i++;
        // Keywords such as AND or NULL also become word tokens; the parser tells them apart by
        // comparing text.
        list.add(new Token(1, s.substring(start, i)));
      }
      else if (i + 1 < n && (s.startsWith("<>", i) || s.startsWith("<=", i) || s.startsWith(">=", i)))
      {
        list.add(new Token(0, s.substring(i, i + 2)));
        i += 2;
      }
      else if ("=<>+-*/(),".indexOf(c) >= 0)
      {
        list.add(new Token(0, String.valueOf(c)));
        i++;
      }
      else
        throw error("Unexpected character '" + c + "'");
    }
    return list;
  }

  protected boolean keyword(String word)
  {
    // A keyword matches case-insensitively and is consumed only on a match.
    if (position < tokens.size() && ((Token) tokens.get(position)).kind == 1
        && word.equalsIgnoreCase((String) ((Token) tokens.get(position)).value))
    {
      position++;
      return true;
    }
    return false;
  }

  protected String operator(String operators)
  {
    if (position < tokens.size() && ((Token) tokens.get(position)).kind == 0)
    {
      String op = (String) ((Token) tokens.get(position)).value;
      // Padding with spaces makes the match whole-token: "<" matches " < " but not the "<" inside
      // " <= ".
      if ((" " + operators + " ").indexOf(" " + op + " ") >= 0)
      {
        position++;
        return op;
      }
    }
    return null;
  }

  protected void expect(String operator)
    throws InvalidSelectorException
  {
    if (operator(operator) == null)
      throw error("'" + operator + "' expected");
  }

  protected String stringLiteral()
    throws InvalidSelectorException
  {
    // Only a string literal passes; numbers and identifiers are rejected, so the IN lists and LIKE
    // patterns hold strings only.
    if (position >= tokens.size() || ((Token) tokens.get(position)).kind != 2 || !(((Token) tokens.get(position)).value instanceof String))
      throw error("String literal expected");
    return (String) ((Token) tokens.get(position++)).value;
  }

  protected Node parseOr()
    throws InvalidSelectorException
  {
    Node node = parseAnd();
    while (keyword("OR"))
      node = new Node("or", node, parseAnd());
    return node;
  }

  protected Node parseAnd()
    throws InvalidSelectorException
  {
    Node node = parseNot();
    while (keyword("AND"))
      node = new Node("and", node, parseNot());
    return node;
  }

  protected Node parseNot()
    throws InvalidSelectorException
  {
    if (keyword("NOT"))
      return new Node("not", parseNot(), null);
    return parseComparison();
  }

  protected Node parseComparison()
    throws InvalidSelectorException
  {
    Node left = parseSum();
    // At most one comparison operator is taken: in "a = b = c" the second "=" is left over and the
    // constructor rejects it.
    String op = operator("= <> < <= > >=");
    if (op != null)
      return new Node(op, left, parseSum());

    Node node;
    // A NOT here applies only to BETWEEN, IN or LIKE; IS takes its own NOT after the word IS.
    boolean not = keyword("NOT");
    if (keyword("BETWEEN"))
    {
      // The bounds are parsed as sums, so the AND that follows is read as part of BETWEEN, not as
      // a logical AND.
      node = new Node("between", left, parseSum());
      if (!keyword("AND"))
        throw error("AND expected");
      node.c = parseSum();
    }
    else if (keyword("IN"))
    {
      node = new Node("in", left, null);
      node.list = new ArrayList();
      expect("(");
      do
        node.list.add(stringLiteral());
      while (operator(",") != null);
      expect(")");
    }
    else if (keyword("LIKE"))
    {
      node = new Node("like", left, null);
      String pattern = stringLiteral();
      String escape = keyword("ESCAPE") ? stringLiteral() : null;
      if (escape != null && escape.length() != 1)
        throw error("ESCAPE takes one character");
      // LIKE becomes a regular expression that must match the whole value. % becomes ".*" and _
      // becomes ".". The escape character makes the next character literal, and regex
      // metacharacters are backslashed. With ESCAPE '\', the pattern 'a\_%' becomes "a_.*". An
      // escape character at the end of the pattern is kept as a literal.
      StringBuffer regex = new StringBuffer();
      for (int i = 0; i < pattern.length(); i++)
      {
        char c = pattern.charAt(i);
        if (escape != null && c == escape.charAt(0) && i + 1 < pattern.length())
          c = pattern.charAt(++i);
        else if (c == '%' || c == '_')
        {
          regex.append(c == '%' ? ".*" : ".");
          continue;
        }
        if ("\\.[]{}()*+?^$|".indexOf(c) >= 0)
          regex.append('\\');
        regex.append(c);
      }
      // DOTALL lets % and _ match line breaks too.
      node.pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
    else if (!not && keyword("IS"))
    {
      node = new Node("null", left, null);
      not = keyword("NOT");
      if (!keyword("NULL"))
        throw error("NULL expected");
    }
    else if (not)
      throw error("BETWEEN, IN or LIKE expected after NOT");
    else
      return left;
    node.not = not;
    return node;
  }

  protected Node parseSum()
    throws InvalidSelectorException
  {
    Node node = parseProduct();
    for (String op; (op = operator("+ -")) != null; )
      node = new Node(op, node, parseProduct());
    return node;
  }

  protected Node parseProduct()
    throws InvalidSelectorException
  {
    Node node = parseUnary();
    for (String op; (op = operator("* /")) != null; )
      node = new Node(op, node, parseUnary());
    return node;
  }

  protected Node parseUnary()
    throws InvalidSelectorException
  {
    String op = operator("+ -");
    if (op != null)
      return op.equals("-") ? new Node("neg", parseUnary(), null) : parseUnary();
    if (operator("(") != null)
    {
      Node node = parseOr();
      expect(")");
      return node;
    }
    if (position >= tokens.size())
      throw error("Unexpected end");

    Token token = (Token) tokens.get(position++);
    Node node = new Node("lit", null, null);
    node.value = token.value;
    if (token.kind == 1)
    {
      String word = (String) token.value;
      if (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE"))
        node.value = Boolean.valueOf(word.equalsIgnoreCase("TRUE"));
      else
      {
        for (int i = 0; i < RESERVED.length; i++)
        {
          if (RESERVED[i].equalsIgnoreCase(word))
            throw error("Unexpected " + word);
        }
        // An identifier node keeps the name in value; getValue looks it up at evaluation time.
        node.op = "id";
      }
    }
    else if (token.kind == 0)
      throw error("Unexpected '" + token.value + "'");
    return node;
  }

  // evaluation ///////////////////////////////////////////////////////////////////////////////

  protected Object evaluate(Node node, DorbevelMessage message)
  {
    switch (node.op)
    {
      case "lit": return node.value;
      case "id": return getValue(message, (String) node.value);
      // OR is built from AND and NOT: unknown OR true gives not(and(null, false)), which is true.
      // Unknown OR false gives not(and(null, true)), which is unknown.
      case "or": return not(and(not(evaluate(node.a, message)), not(evaluate(node.b, message))));
      case "and": return and(evaluate(node.a, message), evaluate(node.b, message));
      case "not": return not(evaluate(node.a, message));
      case "neg":
      {
        Object value = evaluate(node.a, message);
        return value instanceof Long ? (Object) Long.valueOf(-((Long) value).longValue())
             : value instanceof Double ? (Object) Double.valueOf(-((Double) value).doubleValue()) : null;
      }
      case "+": case "-": case "*": case "/":
        return arithmetic(node.op, evaluate(node.a, message), evaluate(node.b, message));
      case "between":
      {
        Object value = evaluate(node.a, message);
        // BETWEEN is ">= lower AND <= upper": x = 3 BETWEEN 1 AND 5 is true. A missing x is
        // unknown, and NOT BETWEEN keeps it unknown.
        return negate(and(compare(">=", value, evaluate(node.b, message)), compare("<=", value, evaluate(node.c, message))), node.not);
      }
      case "in":
      {
        Object value = evaluate(node.a, message);
        // A value that is not a String, including a missing one, makes IN unknown, so NOT IN stays
        // unknown too.
        return value instanceof String ? negate(Boolean.valueOf(node.list.contains(value)), node.not) : null;
      }
      case "like":
      {
        Object value = evaluate(node.a, message);
        return value instanceof String ? negate(Boolean.valueOf(node.pattern.matcher((String) value).matches()), node.not) : null;
      }
      // IS NULL is never unknown: it is true exactly when the value is null.
      case "null": return negate(Boolean.valueOf(evaluate(node.a, message) == null), node.not);
      // The remaining ops are the six comparison operators.
      default: return compare(node.op, evaluate(node.a, message), evaluate(node.b, message));
    }
  }

  protected Object getValue(DorbevelMessage message, String name)
  {
    // Header names are matched case-sensitively. The delivery mode is given as a string, and
    // priority and timestamp as Long.
    if (name.equals("JMSDeliveryMode"))
      return message.deliveryMode == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
    if (name.equals("JMSPriority"))
      return Long.valueOf(message.priority);
    if (name.equals("JMSMessageID"))
      return message.getJMSMessageID();
    if (name.equals("JMSTimestamp"))
      return Long.valueOf(message.timestamp);
    if (name.equals("JMSCorrelationID"))
      return message.correlationID;
    if (name.equals("JMSType"))
      return message.type;

    Object value = message.getPropertyValue(name);
    // Properties are widened to the selector's kinds: float and double become Double, other
    // numbers become Long, and ByteString becomes String. Anything else is returned unchanged.
    if (value instanceof Float || value instanceof Double)
      return Double.valueOf(((Number) value).doubleValue());
    if (value instanceof Number)
      return Long.valueOf(((Number) value).longValue());
    if (value instanceof ByteString)
      return value.toString();
    return value;
  }

  protected static Object and(Object a, Object b)
  {
    // FALSE wins over unknown: and(null, FALSE) is FALSE, while and(null, TRUE) is null.
    if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b))
      return Boolean.FALSE;
    return Boolean.TRUE.equals(a) && Boolean.TRUE.equals(b) ? Boolean.TRUE : null;
  }

  protected static Object not(Object value)
  {
    // Any non-Boolean, whether null, a number or a string, gives unknown.
    return value instanceof Boolean ? Boolean.valueOf(!((Boolean) value).booleanValue()) : null;
  }

  protected static Object negate(Object value, boolean negate)
  {
    return negate ? not(value) : value;
  }

  /**
   * Unknown when a side is NULL; false for values of different kinds.
   */
  protected static Object compare(String op, Object a, Object b)
  {
    if (a == null || b == null)
      return null;

    int c;
    // Two Longs compare exactly. Mixed numbers compare as doubles, so 3 = 3.0 is true. Strings and
    // booleans support only = and <>, so 'a' < 'b' is false.
    if (a instanceof Long && b instanceof Long)
      c = Long.compare(((Long) a).longValue(), ((Long) b).longValue());
    else if (a instanceof Number && b instanceof Number)
      c = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    else if (a.getClass() == b.getClass() && (op.equals("=") || op.equals("<>")))
      c = a.equals(b) ? 0 : 1;
    else
      return Boolean.FALSE;

    switch (op)
    {
      case "=": return Boolean.valueOf(c == 0);
      case "<>": return Boolean.valueOf(c != 0);
      case "<": return Boolean.valueOf(c < 0);
      case "<=": return Boolean.valueOf(c <= 0);
      case ">": return Boolean.valueOf(c > 0);
      // Only ">=" can reach the default.
      default: return Boolean.valueOf(c >= 0);
    }
  }

  protected static Object arithmetic(String op, Object a, Object b)
  {
    // A missing or non-numeric side makes the result unknown.
    if (!(a instanceof Number) || !(b instanceof Number))
      return null;
    if (a instanceof Long && b instanceof Long)
    {
      long x = ((Long) a).longValue(), y = ((Long) b).longValue();
      // Long arithmetic wraps on overflow and truncates on division: 7 / 2 gives 3. Dividing by
      // zero throws, and isSelected turns that into false. If either side is a Double, doubles are
      // used, so 7 / 2.0 gives 3.5.
      return Long.valueOf(op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : x / y);
    }
    double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
    return Double.valueOf(op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : x / y);
  }
}
