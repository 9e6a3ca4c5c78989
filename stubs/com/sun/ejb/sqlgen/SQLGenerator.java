// Stand-in for the SQL generator of the Sun J2EE reference implementation: a small EJB-QL to SQL
// translator for queries over one entity, e.g.
//   SELECT DISTINCT OBJECT(a) FROM Account a WHERE a.balance > ?1 AND a.owner.name LIKE 'A%'
// Supported: OBJECT(x) or a single cmp-field path in SELECT, one range variable in FROM, and in
// WHERE paths to cmp-fields, ?n parameters, string/number/boolean literals, arithmetic,
// comparisons, AND/OR/NOT, [NOT] LIKE (with ESCAPE), [NOT] BETWEEN, [NOT] IN, IS [NOT] NULL.
package com.sun.ejb.sqlgen;

import com.sun.ejb.ejbql.QueryParam;
import com.sun.enterprise.deployment.QueryDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SQLGenerator
{
    /**
     * Stands for the select list of a query that selects objects, until the key columns are
     * spliced in.
     */
    public static final String OBJECT_TOKEN = "__OBJECT__";

    private final String schemaName;
    private final String tableName;
    private final Map columns;

    private List tokens;
    private int position;
    private String variable;
    private List params;

    public SQLGenerator(String schemaName, String tableName, Map columns)
    {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.columns = columns;
    }

    public static boolean isQueryWithObjectToken(String sql)
    {
        return sql.indexOf(OBJECT_TOKEN) >= 0;
    }

    /**
     * Puts the select list in place of the object token. The result goes into a Java string
     * literal, so backslashes and double quotes come out escaped.
     */
    public static String spliceSelectList(String sql, String selectList)
    {
        int at = sql.indexOf(OBJECT_TOKEN);
        String spliced = sql.substring(0, at) + selectList + sql.substring(at + OBJECT_TOKEN.length());

        return spliced.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Translates the query; IllegalArgumentException describes what is wrong with it.
     */
    public QueryDescriptor generate(String ejbql)
    {
        tokens = tokenize(ejbql);
        position = 0;
        params = new ArrayList();

        expect("select");
        boolean distinct = accept("distinct");
        String selected = null;
        boolean object = accept("object");

        if (object)
        {
            expect("(");
            selected = identifier();
            expect(")");
        }
        else
            selected = identifier();

        expect("from");

        String schema = identifier();

        if (schemaName != null && !schema.equals(schemaName))
            throw new IllegalArgumentException("Unknown abstract schema '" + schema + "', only '" + schemaName + "' can be queried here");

        accept("as");
        variable = identifier();

        if (variable.indexOf('.') >= 0)
            throw new IllegalArgumentException("Invalid identification variable '" + variable + "'");

        StringBuffer sql = new StringBuffer("select ");

        if (distinct)
            sql.append("distinct ");

        if (object)
        {
            if (!selected.equals(variable))
                throw new IllegalArgumentException("OBJECT(" + selected + ") does not name the identification variable " + variable);
            sql.append(OBJECT_TOKEN);
        }
        else
            sql.append(column(selected));

        sql.append(" from ").append(tableName);

        if (accept("where"))
            sql.append(" where ").append(condition());

        if (position < tokens.size())
            throw new IllegalArgumentException("Unexpected '" + tokens.get(position) + "'");

        return new QueryDescriptor(ejbql, sql.toString(), params);
    }

    private String condition()
    {
        StringBuffer sql = new StringBuffer(term());

        while (accept("or"))
            sql.append(" or ").append(term());

        return sql.toString();
    }

    private String term()
    {
        StringBuffer sql = new StringBuffer(factor());

        while (accept("and"))
            sql.append(" and ").append(factor());

        return sql.toString();
    }

    private String factor()
    {
        if (accept("not"))
            return "not " + factor();

        if (peek("("))
        {
            int start = position;
            List startParams = new ArrayList(params);

            try
            {
                position++;
                String nested = condition();
                expect(")");

                if (!isOperator(peekToken()))
                    return "(" + nested + ")";
            }
            catch (IllegalArgumentException e)
            {
            }

            position = start;
            params = startParams;
        }

        return predicate();
    }

    private static boolean isOperator(String token)
    {
        return token != null && ("=<>+-*/".indexOf(token.charAt(0)) >= 0 || token.equalsIgnoreCase("is") ||
            token.equalsIgnoreCase("like") || token.equalsIgnoreCase("between") || token.equalsIgnoreCase("in"));
    }

    private String predicate()
    {
        String left = arithmetic();

        if (accept("is"))
        {
            boolean not = accept("not");
            expect("null");
            return left + (not ? " is not null" : " is null");
        }

        String not = accept("not") ? " not" : "";

        if (accept("between"))
        {
            String low = arithmetic();
            expect("and");
            return left + not + " between " + low + " and " + arithmetic();
        }

        if (accept("like"))
        {
            String sql = left + not + " like " + literalOrParameter();
            if (accept("escape"))
                sql += " escape " + literalOrParameter();
            return sql;
        }

        if (accept("in"))
        {
            StringBuffer sql = new StringBuffer(left + not + " in (");
            expect("(");
            do
            {
                if (sql.charAt(sql.length() - 1) != '(')
                    sql.append(", ");
                sql.append(literalOrParameter());
            }
            while (accept(","));
            expect(")");
            return sql.append(")").toString();
        }

        if (not.length() > 0)
            throw new IllegalArgumentException("NOT must be followed by BETWEEN, LIKE or IN here");

        String operator = peekToken();

        if (operator == null || !(operator.equals("=") || operator.equals("<>") || operator.equals("<") || operator.equals(">") || operator.equals("<=") || operator.equals(">=")))
            throw new IllegalArgumentException("Comparison expected after " + left);

        position++;

        return left + " " + operator + " " + arithmetic();
    }

    private String arithmetic()
    {
        StringBuffer sql = new StringBuffer(arithmeticTerm());

        while (peek("+") || peek("-"))
            sql.append(" ").append(tokens.get(position++)).append(" ").append(arithmeticTerm());

        return sql.toString();
    }

    private String arithmeticTerm()
    {
        StringBuffer sql = new StringBuffer(arithmeticFactor());

        while (peek("*") || peek("/"))
            sql.append(" ").append(tokens.get(position++)).append(" ").append(arithmeticFactor());

        return sql.toString();
    }

    private String arithmeticFactor()
    {
        if (peek("+") || peek("-"))
            return (String)tokens.get(position++) + arithmeticFactor();

        if (accept("("))
        {
            String nested = arithmetic();
            expect(")");
            return "(" + nested + ")";
        }

        if (accept("true"))
            return "true";
        if (accept("false"))
            return "false";

        String token = peekToken();

        if (token != null && (token.charAt(0) == '?' || token.charAt(0) == '\'' || Character.isDigit(token.charAt(0)) || token.charAt(0) == '.'))
            return literalOrParameter();

        return column(identifier());
    }

    private String literalOrParameter()
    {
        String token = peekToken();

        if (token == null)
            throw new IllegalArgumentException("Unexpected end of query");

        position++;

        if (token.charAt(0) == '?')
        {
            try
            {
                int index = Integer.parseInt(token.substring(1));
                if (index < 1)
                    throw new NumberFormatException();
                params.add(new QueryParam(index));
                return "?";
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("Invalid input parameter " + token);
            }
        }

        if (token.charAt(0) == '\'')
            return token;

        if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.')
            return "lLfFdD".indexOf(token.charAt(token.length() - 1)) >= 0 ? token.substring(0, token.length() - 1) : token;

        throw new IllegalArgumentException("Literal or input parameter expected, not '" + token + "'");
    }

    /**
     * The column of a path variable.field[.property...].
     */
    private String column(String path)
    {
        int dot = path.indexOf('.');

        if (dot < 0 || !path.substring(0, dot).equals(variable))
            throw new IllegalArgumentException("Path '" + path + "' does not start with the identification variable " + variable);

        String column = columns == null ? null : (String)columns.get(path.substring(dot + 1));

        if (column == null)
            throw new IllegalArgumentException("Unknown cmp-field '" + path.substring(dot + 1) + "' in " + path);

        return tableName + "." + column;
    }

    private String identifier()
    {
        String token = peekToken();

        if (token == null || !(Character.isJavaIdentifierStart(token.charAt(0))))
            throw new IllegalArgumentException("Identifier expected" + (token == null ? " at the end" : ", not '" + token + "'"));

        position++;

        return token;
    }

    private String peekToken()
    {
        return position < tokens.size() ? (String)tokens.get(position) : null;
    }

    private boolean peek(String token)
    {
        String next = peekToken();

        return next != null && next.equalsIgnoreCase(token) && (next.charAt(0) != '\'');
    }

    private boolean accept(String token)
    {
        if (!peek(token))
            return false;

        position++;

        return true;
    }

    private void expect(String token)
    {
        if (!accept(token))
            throw new IllegalArgumentException(token.toUpperCase() + " expected" + (peekToken() == null ? " at the end" : " before '" + peekToken() + "'"));
    }

    /**
     * Identifiers come with their dotted paths, string literals with their quotes.
     */
    private static List tokenize(String ejbql)
    {
        List tokens = new ArrayList();
        int i = 0;

        while (i < ejbql.length())
        {
            char c = ejbql.charAt(i);
            int start = i;

            if (Character.isWhitespace(c))
            {
                i++;
                continue;
            }

            if (Character.isJavaIdentifierStart(c))
            {
                while (i < ejbql.length() && (Character.isJavaIdentifierPart(ejbql.charAt(i)) || ejbql.charAt(i) == '.'))
                    i++;
            }
            else if (Character.isDigit(c) || c == '.' && i + 1 < ejbql.length() && Character.isDigit(ejbql.charAt(i + 1)))
            {
                while (i < ejbql.length() && (Character.isLetterOrDigit(ejbql.charAt(i)) || ejbql.charAt(i) == '.'))
                    i++;
            }
            else if (c == '?')
            {
                i++;
                while (i < ejbql.length() && Character.isDigit(ejbql.charAt(i)))
                    i++;
            }
            else if (c == '\'')
            {
                for (i++; ; i++)
                {
                    if (i >= ejbql.length())
                        throw new IllegalArgumentException("Unterminated string literal");
                    if (ejbql.charAt(i) == '\'')
                    {
                        if (i + 1 < ejbql.length() && ejbql.charAt(i + 1) == '\'')
                            i++;
                        else
                            break;
                    }
                }
                i++;
            }
            else if ((c == '<' || c == '>') && i + 1 < ejbql.length() && (ejbql.charAt(i + 1) == '=' || c == '<' && ejbql.charAt(i + 1) == '>'))
                i += 2;
            else if ("=<>+-*/(),".indexOf(c) >= 0)
                i++;
            else
                throw new IllegalArgumentException("Unexpected character '" + c + "'");

            tokens.add(ejbql.substring(start, i));
        }

        return tokens;
    }
}
