package com.dorbevel.server.http;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.CompiledObject;
import com.dorbevel.compiler.LinkedCompiler;
import com.dorbevel.compiler.SourceObject;
import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.CharString;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * The JSP pages of one web application: translates a page (JSP 1.2 standard syntax) into the
 * Java source of a servlet, compiles it with the server's compiler, loads it in a class loader of
 * its own and keeps it until the page, a file it includes or a tag library descriptor it uses
 * changes. Supported: the page, include and taglib directives, declarations, scriptlets,
 * expressions, comments, template text, custom tags and the actions include, forward, param,
 * useBean, setProperty and getProperty. One translation runs at a time.
 */
public class JSPPageCompilation
{
  private static final String PACKAGE = "__jsp";
  private static final String SUPPORT = "com.dorbevel.server.http.JSPPage";
  private static final String TAG = "javax.servlet.jsp.tagext.";
  private static final Pattern ENCODING =
    Pattern.compile("<%@[^%]*?(?:pageEncoding\\s*=\\s*[\"']|contentType\\s*=\\s*[\"'][^\"']*?charset=)([^\"';\\s]+)");
  private static final int INCLUDE = 1, FORWARD = 2;

  private HttpApplication application;
  private TagLibraryStorage tagLibraries;
  private Map pages = new HashMap();

  // the translation in progress
  private StringBuffer declarations, code, text;
  private List imports, files;
  private Map prefixes;
  private LinkedList elements;
  private String encoding, extendsClass, contentType, pageEncoding, errorPage, servletInfo;
  private boolean session, isErrorPage, threadSafe, autoFlush;
  private int buffer, count;
  private String source, sourceUri;
  private boolean empty;

  public JSPPageCompilation(HttpApplication application)
  {
    this.application = application;
    tagLibraries = new TagLibraryStorage(application.getClassLoader(), null, application.getApplication());
  }

  /**
   * The servlet of the page at uri (a path inside the application, such as "/dir/page.jsp"),
   * translated at first use and again after an edit; null if there is no such file.
   */
  public synchronized ServletInstanceInfo getPage(String uri) throws ServletException
  {
    ServletInstanceInfo info = (ServletInstanceInfo) pages.get(uri);
    if (info != null)
    {
      if (!info.page.isUpdated())
        return info;
      pages.remove(uri);
      info.destroy();
    }
    File file = getFile(uri);
    if (file == null)
      return null;
    info = compile(uri, file);
    pages.put(uri, info);
    return info;
  }

  /** Destroys the servlets of all pages; they are translated again when next asked for. */
  public synchronized void destroy()
  {
    for (Iterator i = pages.values().iterator(); i.hasNext();)
      ((ServletInstanceInfo) i.next()).destroy();
    pages.clear();
  }

  /** Escapes text for the inside of a Java string literal. */
  public static CharString javaSourceEncode(CharString text)
  {
    CharString result = new CharString(text.length() + 16);
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '\\' || c == '"' || c == '\'')
        result.append('\\').append(c);
      else if (c == '\n')
        result.append("\\n");
      else if (c == '\r')
        result.append("\\r");
      else if (c == '\t')
        result.append("\\t");
      else if (c < 0x20 || c > 0x7e)
      {
        String hex = Integer.toHexString(c);
        result.append("\\u0000".substring(0, 6 - hex.length())).append(hex);
      }
      else
        result.append(c);
    }
    return result;
  }

  private File getFile(String uri)
  {
    String path = application.getRealPath(uri);
    File file = path == null ? null : new File(path);
    return file != null && file.isFile() ? file : null;
  }

  private ServletInstanceInfo compile(String uri, File file) throws ServletException
  {
    declarations = new StringBuffer();
    code = new StringBuffer();
    text = new StringBuffer();
    imports = new ArrayList();
    files = new ArrayList();
    prefixes = new HashMap();
    elements = new LinkedList();
    extendsClass = contentType = pageEncoding = errorPage = servletInfo = null;
    session = threadSafe = autoFlush = true;
    isErrorPage = false;
    buffer = 8192;
    count = 0;

    StringBuffer name = new StringBuffer("_");
    for (int i = 0; i < uri.length(); i++)
      name.append(Character.isJavaIdentifierPart(uri.charAt(i)) ? uri.charAt(i) : '_');
    String className = PACKAGE + "." + name;
    try
    {
      Matcher matcher = ENCODING.matcher(new String(IOUtils.getContent(file), "ISO-8859-1"));
      encoding = matcher.find() ? matcher.group(1) : "ISO-8859-1";
      parse(uri, file);
      flushText();
      if (!elements.isEmpty())
        throw new ServletException(uri + ": <" + ((Element) elements.getLast()).name + "> is not closed");

      LinkedCompiler compiler = application.getApplication().getServer().getCompiler();
      Map properties = new HashMap();
      properties.put("encoding", "UTF-8");
      List compiled = compiler.compile(Collections.singletonList(new SourceObject(className, generate(name.toString()).getBytes("UTF-8"))),
                                       application.getClassLoader(), properties);
      Map classes = new HashMap();
      for (int i = 0; i < compiled.size(); i++)
        classes.put(((CompiledObject) compiled.get(i)).getName(), ((CompiledObject) compiled.get(i)).getData());
      ProtectionDomain domain = application.getApplication().getProtectionDomain(file.toURI().toURL());

      ServletInstanceInfo info = new ServletInstanceInfo();
      info.type = new PageClassLoader(application.getClassLoader(), classes, domain).loadClass(className);
      info.application = application;
      info.name = new ByteString(uri);
      info.config = new DorbevelServletConfig(application, null, info.name);
      info.servlet = (Servlet) info.type.newInstance();
      info.servlet.init(info.config);
      info.singleThreaded = !threadSafe;
      info.page = new JSPPage(uri, className, (File[]) files.toArray(new File[files.size()]));
      info.sourceFile = file;
      info.sourceLastModified = info.page.lastModified[0];
      info.binaryLastModified = info.lastModifiedCheck = System.currentTimeMillis();
      info.autoReload = true;
      return info;
    }
    catch (CompilationException e)
    {
      throw new ServletException("Error compiling " + uri + ":\n" + e.getMessage());
    }
    catch (ServletException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ServletException("Unable to load " + uri + ": " + e, e);
    }
    finally
    {
      declarations = code = text = null;
      source = null;
    }
  }

  private void parse(String uri, File file) throws ServletException, IOException
  {
    String outerSource = source, outerUri = sourceUri;
    String s = source = new String(IOUtils.getContent(file), encoding);
    sourceUri = uri;
    files.add(file);
    int i = 0;
    while (i < s.length())
    {
      if (s.startsWith("<%--", i))
        i = find(i + 4, "--%>") + 4;
      else if (s.startsWith("<%@", i))
        i = directive(i + 3);
      else if (s.startsWith("<%!", i))
      {
        int end = find(i + 3, "%>");
        declarations.append(script(s.substring(i + 3, end))).append('\n');
        i = end + 2;
      }
      else if (s.startsWith("<%=", i))
      {
        int end = find(i + 3, "%>");
        flushText();
        code.append("out.print(").append(script(s.substring(i + 3, end))).append(");\n");
        i = end + 2;
      }
      else if (s.startsWith("<%", i))
      {
        int end = find(i + 2, "%>");
        flushText();
        code.append(script(s.substring(i + 2, end))).append('\n');
        i = end + 2;
      }
      else if (s.startsWith("<\\%", i))
      {
        text.append("<%");
        i += 3;
      }
      else if (s.startsWith("</", i) && isAction(i + 2))
        i = endTag(i);
      else if (s.charAt(i) == '<' && isAction(i + 1))
        i = startTag(i);
      else
        text.append(s.charAt(i++));
    }
    source = outerSource;
    sourceUri = outerUri;
  }

  private ServletException error(int position, String message)
  {
    int line = 1;
    for (int i = 0; i < position && i < source.length(); i++)
      if (source.charAt(i) == '\n')
        line++;
    return new ServletException(sourceUri + ":" + line + ": " + message);
  }

  private int find(int from, String token) throws ServletException
  {
    int end = source.indexOf(token, from);
    if (end < 0)
      throw error(from, "'" + token + "' expected");
    return end;
  }

  private static String script(String code)
  {
    return code.replace("%\\>", "%>");
  }

  private static String quote(String value)
  {
    return "\"" + javaSourceEncode(new CharString(value)) + "\"";
  }

  private static String javaValue(Object value)
  {
    return value instanceof Expression ? "(" + ((Expression) value).code + ")" : quote((String) value);
  }

  private static String stringValue(Object value)
  {
    return value instanceof Expression ? "String.valueOf(" + ((Expression) value).code + ")" : quote((String) value);
  }

  private String literal(Map attributes, String name, int position, boolean required) throws ServletException
  {
    Object value = attributes.get(name);
    if (value instanceof Expression)
      throw error(position, "the attribute " + name + " must not be an expression");
    if (value == null && required)
      throw error(position, "the attribute " + name + " is missing");
    return (String) value;
  }

  private Object required(Map attributes, String name, int position) throws ServletException
  {
    if (attributes.get(name) == null)
      throw error(position, "the attribute " + name + " is missing");
    return attributes.get(name);
  }

  /** A path relative to the file being parsed made absolute in the application. */
  private String resolve(String path)
  {
    return path.startsWith("/") ? path : sourceUri.substring(0, sourceUri.lastIndexOf('/') + 1) + path;
  }

  private String tagName(int i)
  {
    int end = i;
    while (end < source.length() && !Character.isWhitespace(source.charAt(end)) && source.charAt(end) != '/' && source.charAt(end) != '>')
      end++;
    return source.substring(i, end);
  }

  private boolean isAction(int i)
  {
    String name = tagName(i);
    int colon = name.indexOf(':');
    return colon > 0 && (name.startsWith("jsp:") || prefixes.containsKey(name.substring(0, colon)));
  }

  /** Emits the pending template text; inside include and forward it is only white space between params. */
  private void flushText()
  {
    Element top = elements.isEmpty() ? null : (Element) elements.getLast();
    if (top == null || (top.kind != INCLUDE && top.kind != FORWARD))
      for (int i = 0; i < text.length(); i += 8192)
        code.append("out.write(").append(quote(text.substring(i, Math.min(text.length(), i + 8192)))).append(");\n");
    text.setLength(0);
  }

  /**
   * Reads the attributes of a tag or directive into the map (an Expression for a request-time
   * value) and returns the position after its end; empty tells whether the end was "/>" (or "%>").
   */
  private int attributes(int i, Map attributes, boolean directive) throws ServletException
  {
    String s = source;
    empty = false;
    while (true)
    {
      while (i < s.length() && Character.isWhitespace(s.charAt(i)))
        i++;
      if (i >= s.length())
        throw error(i, "unterminated element");
      if (s.startsWith(directive ? "%>" : "/>", i))
      {
        empty = true;
        return i + 2;
      }
      if (!directive && s.charAt(i) == '>')
        return i + 1;
      int equals = s.indexOf('=', i);
      if (equals < 0)
        throw error(i, "attribute expected");
      String name = s.substring(i, equals).trim();
      for (i = equals + 1; i < s.length() && Character.isWhitespace(s.charAt(i)); i++)
        ;
      char quote = i < s.length() ? s.charAt(i++) : 0;
      if (quote != '"' && quote != '\'')
        throw error(i, "quoted value expected for the attribute " + name);
      if (s.startsWith("<%=", i))
      {
        int end = find(i + 3, "%>");
        attributes.put(name, new Expression(script(s.substring(i + 3, end)).replace("\\" + quote, "" + quote).trim()));
        i = end + 2;
        if (i >= s.length() || s.charAt(i) != quote)
          throw error(i, "the expression must be the whole value of the attribute " + name);
        i++;
        continue;
      }
      StringBuffer value = new StringBuffer();
      for (; i < s.length() && s.charAt(i) != quote; i++)
      {
        char c = s.charAt(i);
        if (c == '\\' && i + 1 < s.length() && "\\\"'".indexOf(s.charAt(i + 1)) >= 0)
          c = s.charAt(++i);
        else if (s.startsWith("%\\>", i) || s.startsWith("<\\%", i))
        {
          value.append(c);
          c = s.charAt(i += 2);
        }
        value.append(c);
      }
      if (i >= s.length())
        throw error(i, "unterminated value of the attribute " + name);
      i++;
      attributes.put(name, value.toString());
    }
  }

  private int directive(int i) throws ServletException, IOException
  {
    while (i < source.length() && Character.isWhitespace(source.charAt(i)))
      i++;
    int start = i;
    while (i < source.length() && Character.isLetter(source.charAt(i)))
      i++;
    String name = source.substring(start, i);
    Map attributes = new LinkedHashMap();
    int end = attributes(i, attributes, true);
    if (name.equals("page"))
      page(attributes, start);
    else if (name.equals("include"))
    {
      String uri = resolve(literal(attributes, "file", start, true));
      File file = getFile(uri);
      if (file == null)
        throw error(start, "the included file " + uri + " does not exist");
      parse(uri, file);
    }
    else if (name.equals("taglib"))
    {
      String prefix = literal(attributes, "prefix", start, true);
      prefixes.put(prefix, getTagLibrary(literal(attributes, "uri", start, true), start));
    }
    else
      throw error(start, "unknown directive " + name);
    return end;
  }

  private void page(Map attributes, int position) throws ServletException
  {
    for (Iterator i = attributes.keySet().iterator(); i.hasNext();)
    {
      String name = (String) i.next();
      String value = literal(attributes, name, position, true);
      if (name.equals("import"))
        for (StringTokenizer t = new StringTokenizer(value, ","); t.hasMoreTokens();)
          imports.add(t.nextToken().trim());
      else if (name.equals("extends"))
        extendsClass = value;
      else if (name.equals("session"))
        session = value.equals("true");
      else if (name.equals("buffer"))
      {
        try
        {
          buffer = value.equals("none") ? 0 : Integer.parseInt(value.replace("kb", "").trim()) * 1024;
        }
        catch (NumberFormatException e)
        {
          throw error(position, "invalid buffer size " + value);
        }
      }
      else if (name.equals("autoFlush"))
        autoFlush = value.equals("true");
      else if (name.equals("isThreadSafe"))
        threadSafe = value.equals("true");
      else if (name.equals("info"))
        servletInfo = value;
      else if (name.equals("errorPage"))
        errorPage = value;
      else if (name.equals("isErrorPage"))
        isErrorPage = value.equals("true");
      else if (name.equals("contentType"))
        contentType = value;
      else if (name.equals("pageEncoding"))
        pageEncoding = value;
      else if (!name.equals("language") || !value.equals("java"))
        throw error(position, "unsupported page attribute " + name + "=\"" + value + "\"");
    }
  }

  /**
   * The library named by a taglib directive: a descriptor or jar given by its path in the
   * application, or a library whose descriptor declares the uri; the descriptors and jars under
   * WEB-INF are read for the latter when it is not known yet or has changed.
   */
  private TagLibraryInfo getTagLibrary(String uri, int position) throws ServletException
  {
    try
    {
      // web.xml's <taglib> map comes first; a relative location is inside WEB-INF
      String location = (String) application.getConfig().getTaglibs().get(uri);
      if (location != null)
        uri = location.startsWith("/") ? location : "/WEB-INF/" + location;
      if (uri.indexOf(':') < 0)
      {
        String path = resolve(uri);
        File file = getFile(path);
        if (file == null)
          throw error(position, "the tag library " + path + " does not exist");
        files.add(file);
        return tagLibraries.getTagLibContext(null, null, "file:" + file.getAbsolutePath(), null);
      }
      TagLibraryArchive library = (TagLibraryArchive) tagLibraries.tagLibrariesByURN.get(uri);
      if (library == null || library.isUpdated())
      {
        String path = application.getRealPath("/WEB-INF");
        if (path != null)
          scan(new File(path));
        library = (TagLibraryArchive) tagLibraries.tagLibrariesByURN.get(uri);
      }
      if (library == null)
        throw error(position, "no tag library is known by the uri " + uri);
      return library;
    }
    catch (InstantiationException e)
    {
      throw error(position, e.getMessage());
    }
  }

  private void scan(File directory)
  {
    File[] list = directory.listFiles();
    for (int i = 0; list != null && i < list.length; i++)
    {
      if (list[i].isDirectory())
        scan(list[i]);
      else if (list[i].getName().endsWith(".tld") || list[i].getName().endsWith(".jar"))
      {
        try
        {
          tagLibraries.getTagLibContext(null, null, "file:" + list[i].getAbsolutePath(), null);
        }
        catch (Exception e)
        {
          // not a tag library
        }
      }
    }
  }

  private int startTag(int start) throws ServletException
  {
    Element element = new Element(tagName(start + 1));
    Map attributes = new LinkedHashMap();
    int end = attributes(start + 1 + element.name.length(), attributes, false);
    flushText();
    if (element.name.startsWith("jsp:"))
      action(element, attributes, start);
    else
      customTag(element, attributes, start);
    if (empty)
      close(element);
    else
      elements.addLast(element);
    return end;
  }

  private int endTag(int start) throws ServletException
  {
    String name = tagName(start + 2);
    int end = find(start, ">") + 1;
    flushText();
    if (elements.isEmpty() || !((Element) elements.getLast()).name.equals(name))
      throw error(start, "</" + name + "> without its start tag");
    close((Element) elements.removeLast());
    return end;
  }

  private void close(Element element)
  {
    if (element.kind == INCLUDE)
      code.append(element.flush ? "out.flush();\n" : "").append("pageContext.include(").append(element.page).append(");\n");
    else if (element.kind == FORWARD)
      code.append("if (true) {\n_jspxOut = null;\npageContext.forward(").append(element.page).append(");\nreturn;\n}\n");
    else
      code.append(element.close);
  }

  private static String scope(String scope)
  {
    return "javax.servlet.jsp.PageContext." + (scope == null ? "PAGE" : scope.toUpperCase()) + "_SCOPE";
  }

  private void action(Element element, Map attributes, int position) throws ServletException
  {
    String action = element.name.substring(4);
    if (action.equals("include") || action.equals("forward"))
    {
      element.kind = action.equals("include") ? INCLUDE : FORWARD;
      element.page = stringValue(required(attributes, "page", position));
      element.flush = "true".equals(attributes.get("flush"));
    }
    else if (action.equals("param"))
    {
      Element parent = elements.isEmpty() ? null : (Element) elements.getLast();
      if (parent == null || (parent.kind != INCLUDE && parent.kind != FORWARD))
        throw error(position, "jsp:param outside jsp:include or jsp:forward");
      parent.page = SUPPORT + ".addParameter(" + parent.page + ", " + stringValue(required(attributes, "name", position)) + ", "
        + stringValue(required(attributes, "value", position)) + ", response.getCharacterEncoding())";
    }
    else if (action.equals("useBean"))
    {
      String id = literal(attributes, "id", position, true);
      String scope = literal(attributes, "scope", position, false);
      if (scope != null && !scope.equals("page") && !scope.equals("request") && !scope.equals("session") && !scope.equals("application"))
        throw error(position, "unknown scope " + scope);
      scope = scope(scope);
      String beanClass = literal(attributes, "class", position, false);
      String type = literal(attributes, "type", position, false);
      if (type == null)
        type = beanClass;
      if (type == null)
        throw error(position, "jsp:useBean needs a class or a type");
      code.append(type).append(' ').append(id).append(" = (").append(type).append(") pageContext.getAttribute(")
        .append(quote(id)).append(", ").append(scope).append(");\n");
      if (attributes.get("beanName") == null && beanClass == null)
      {
        code.append("if (").append(id).append(" == null) throw new java.lang.InstantiationException(")
          .append(quote("No bean " + id + " in " + scope)).append(");\nif (false) {\n");
      }
      else
      {
        code.append("if (").append(id).append(" == null) {\n").append(id).append(" = ");
        if (attributes.get("beanName") != null)
          code.append("(").append(type).append(") java.beans.Beans.instantiate(getClass().getClassLoader(), ")
            .append(stringValue(attributes.get("beanName"))).append(");\n");
        else
          code.append("new ").append(beanClass).append("();\n");
        code.append("pageContext.setAttribute(").append(quote(id)).append(", ").append(id).append(", ").append(scope).append(");\n");
      }
      element.close = "}\n";
    }
    else if (action.equals("setProperty"))
    {
      String bean = "pageContext.findAttribute(" + quote(literal(attributes, "name", position, true)) + ")";
      String property = literal(attributes, "property", position, true);
      String param = literal(attributes, "param", position, false);
      if (property.equals("*"))
        code.append(SUPPORT).append(".setProperties(").append(bean).append(", request);\n");
      else
        code.append(SUPPORT).append(".setProperty(").append(bean).append(", ").append(quote(property)).append(", ")
          .append(attributes.get("value") != null ? javaValue(attributes.get("value"))
                  : "request.getParameterValues(" + quote(param == null ? property : param) + ")").append(");\n");
    }
    else if (action.equals("getProperty"))
      code.append("out.print(").append(SUPPORT).append(".getProperty(pageContext.findAttribute(")
        .append(quote(literal(attributes, "name", position, true))).append("), ")
        .append(quote(literal(attributes, "property", position, true))).append("));\n");
    else
      throw error(position, "unsupported action " + element.name);
  }

  private void customTag(Element element, Map attributes, int position) throws ServletException
  {
    int colon = element.name.indexOf(':');
    TagLibraryInfo library = (TagLibraryInfo) prefixes.get(element.name.substring(0, colon));
    TagInfo tag = library.getTag(element.name.substring(colon + 1));
    if (tag == null)
      throw error(position, "unknown tag " + element.name);
    Class handler;
    try
    {
      ClassLoader loader = library instanceof TagLibraryArchive ? ((TagLibraryArchive) library).getClassLoader() : null;
      handler = Class.forName(tag.getTagClassName(), false, loader == null ? application.getClassLoader() : loader);
    }
    catch (Exception e)
    {
      throw error(position, "unable to load the tag class " + tag.getTagClassName() + ": " + e);
    }
    catch (LinkageError e)
    {
      throw error(position, "unable to load the tag class " + tag.getTagClassName() + ": " + e);
    }
    String type = handler.getCanonicalName();
    String h = element.handler = "_jspx_th" + ++count;
    String evaluation = "_jspx_eval" + count;
    String parent = "null";
    for (ListIterator i = elements.listIterator(elements.size()); i.hasPrevious() && parent.equals("null");)
    {
      Element outer = (Element) i.previous();
      if (outer.handler != null)
        parent = outer.handler;
    }

    Hashtable data = new Hashtable();
    StringBuffer setters = new StringBuffer();
    for (Iterator i = attributes.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry attribute = (Map.Entry) i.next();
      Object value = attribute.getValue();
      data.put(attribute.getKey(), value instanceof Expression ? TagData.REQUEST_TIME_VALUE : value);
      Method setter = setter(handler, (String) attribute.getKey());
      if (setter == null)
        throw error(position, "the tag " + element.name + " has no attribute " + attribute.getKey());
      Class t = setter.getParameterTypes()[0];
      setters.append(h).append('.').append(setter.getName()).append('(')
        .append(value instanceof Expression || t == String.class || t == Object.class ? javaValue(value)
                : "(" + boxed(t) + ") " + SUPPORT + ".convert(" + javaValue(value) + ", " + t.getCanonicalName() + ".class)")
        .append(");\n");
    }

    VariableInfo[] variables = tag.getTagExtraInfo() == null ? null : tag.getVariableInfo(new TagData(data));
    if (variables == null)
    {
      TagVariableInfo[] infos = tag.getTagVariableInfos();
      variables = new VariableInfo[infos == null ? 0 : infos.length];
      for (int i = 0; i < variables.length; i++)
      {
        String name = infos[i].getNameGiven();
        if (name == null)
        {
          Object value = attributes.get(infos[i].getNameFromAttribute());
          if (!(value instanceof String))
            throw error(position, "the attribute " + infos[i].getNameFromAttribute() + " must be given as text");
          name = (String) value;
        }
        variables[i] = new VariableInfo(name, infos[i].getClassName(), infos[i].getDeclare(), infos[i].getScope());
      }
    }
    StringBuffer nested = new StringBuffer(), begin = new StringBuffer(), end = new StringBuffer();
    for (int i = 0; i < variables.length; i++)
    {
      VariableInfo variable = variables[i];
      String sync = variable.getVarName() + " = (" + variable.getClassName() + ") pageContext.findAttribute("
        + quote(variable.getVarName()) + ");\n";
      if (variable.getScope() == VariableInfo.NESTED)
        nested.append(variable.getDeclare() ? variable.getClassName() + " " : "").append(sync);
      else
      {
        if (variable.getDeclare())
          code.append(variable.getClassName()).append(' ').append(variable.getVarName()).append(" = null;\n");
        if (variable.getScope() == VariableInfo.AT_BEGIN)
          begin.append(sync);
        end.append(sync);
      }
    }

    boolean bodyTag = BodyTag.class.isAssignableFrom(handler);
    boolean tryCatchFinally = TryCatchFinally.class.isAssignableFrom(handler);
    code.append("{\n").append(type).append(' ').append(h).append(" = new ").append(type).append("();\n")
      .append(h).append(".setPageContext(pageContext);\n")
      .append(h).append(".setParent(").append(parent).append(");\n").append(setters)
      .append(tryCatchFinally ? "try {\n" : "")
      .append("int ").append(evaluation).append(" = ").append(h).append(".doStartTag();\n").append(begin);
    StringBuffer close = new StringBuffer();
    if (!empty)
    {
      code.append("if (").append(evaluation).append(" != ").append(TAG).append("Tag.SKIP_BODY) {\n");
      if (bodyTag)
        code.append("if (").append(evaluation).append(" != ").append(TAG).append("Tag.EVAL_BODY_INCLUDE) {\n")
          .append("out = pageContext.pushBody();\n")
          .append(h).append(".setBodyContent((").append(TAG).append("BodyContent) out);\n")
          .append(h).append(".doInitBody();\n}\ntry {\n");
      code.append("do {\n").append(nested).append(begin);
      close.append("} while (").append(IterationTag.class.isAssignableFrom(handler)
        ? h + ".doAfterBody() == " + TAG + "IterationTag.EVAL_BODY_AGAIN" : "false").append(");\n");
      if (bodyTag)
        close.append("} finally {\nif (").append(evaluation).append(" != ").append(TAG)
          .append("Tag.EVAL_BODY_INCLUDE) out = pageContext.popBody();\n}\n");
      close.append("}\n");
    }
    close.append("if (").append(h).append(".doEndTag() == ").append(TAG).append("Tag.SKIP_PAGE) return;\n").append(end);
    if (tryCatchFinally)
      close.append("} catch (Throwable _jspx_t) {\n").append(h).append(".doCatch(_jspx_t);\n} finally {\n")
        .append(h).append(".doFinally();\n}\n");
    element.close = close.append(h).append(".release();\n}\n").toString();
  }

  private static Method setter(Class handler, String name)
  {
    try
    {
      PropertyDescriptor[] descriptors = Introspector.getBeanInfo(handler).getPropertyDescriptors();
      for (int i = 0; i < descriptors.length; i++)
        if (descriptors[i].getName().equals(name) && descriptors[i].getWriteMethod() != null)
          return descriptors[i].getWriteMethod();
    }
    catch (IntrospectionException e)
    {
      // no usable properties
    }
    return null;
  }

  private static String boxed(Class type)
  {
    if (!type.isPrimitive())
      return type.getCanonicalName();
    if (type == Integer.TYPE)
      return "java.lang.Integer";
    if (type == Character.TYPE)
      return "java.lang.Character";
    return "java.lang." + Character.toUpperCase(type.getName().charAt(0)) + type.getName().substring(1);
  }

  private String generate(String simpleName)
  {
    StringBuffer s = new StringBuffer("package " + PACKAGE + ";\n\n");
    s.append("import javax.servlet.*;\nimport javax.servlet.http.*;\nimport javax.servlet.jsp.*;\n");
    for (int i = 0; i < imports.size(); i++)
      s.append("import ").append(imports.get(i)).append(";\n");
    s.append("\npublic class ").append(simpleName).append(" extends ")
      .append(extendsClass == null ? "javax.servlet.http.HttpServlet" : extendsClass)
      .append(" implements javax.servlet.jsp.HttpJspPage").append(threadSafe ? "" : ", javax.servlet.SingleThreadModel")
      .append(" {\n").append(declarations);
    if (extendsClass == null)
    {
      s.append("public void init(javax.servlet.ServletConfig config) throws javax.servlet.ServletException {\n")
        .append("super.init(config);\njspInit();\n}\n")
        .append("public void destroy() {\njspDestroy();\n}\n")
        .append("protected void service(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)")
        .append(" throws javax.servlet.ServletException, java.io.IOException {\n_jspService(request, response);\n}\n");
      if (!Pattern.compile("\\bjspInit\\s*\\(\\s*\\)").matcher(declarations).find())
        s.append("public void jspInit() {\n}\n");
      if (!Pattern.compile("\\bjspDestroy\\s*\\(\\s*\\)").matcher(declarations).find())
        s.append("public void jspDestroy() {\n}\n");
      if (servletInfo != null)
        s.append("public String getServletInfo() {\nreturn ").append(quote(servletInfo)).append(";\n}\n");
    }
    s.append("public void _jspService(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)")
      .append(" throws javax.servlet.ServletException, java.io.IOException {\n")
      .append("javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();\n")
      .append("javax.servlet.jsp.PageContext pageContext = null;\n")
      .append("javax.servlet.jsp.JspWriter out = null, _jspxOut = null;\n")
      .append("Object page = this;\n")
      .append("try {\n")
      .append("response.setContentType(")
      .append(quote(contentType != null ? contentType : pageEncoding != null ? "text/html;charset=" + pageEncoding : "text/html"))
      .append(");\n")
      .append("pageContext = _jspxFactory.getPageContext(this, request, response, ")
      .append(errorPage == null ? "null" : quote(errorPage)).append(", ").append(session).append(", ")
      .append(buffer).append(", ").append(autoFlush).append(");\n")
      .append("javax.servlet.ServletContext application = pageContext.getServletContext();\n")
      .append("javax.servlet.ServletConfig config = pageContext.getServletConfig();\n");
    if (session)
      s.append("javax.servlet.http.HttpSession session = pageContext.getSession();\n");
    if (isErrorPage)
      s.append("Throwable exception = (Throwable) request.getAttribute(\"javax.servlet.jsp.jspException\");\n")
        .append("if (exception == null) exception = (Throwable) request.getAttribute(\"javax.servlet.error.exception\");\n");
    s.append("out = _jspxOut = pageContext.getOut();\n")
      .append(code)
      .append("} catch (Throwable _jspxException) {\n")
      .append("_jspxOut = null;\n")
      .append("if (pageContext == null) throw new javax.servlet.ServletException(_jspxException);\n")
      .append("pageContext.handlePageException(_jspxException);\n")
      .append("} finally {\n")
      .append("try {\nif (_jspxOut != null) _jspxOut.close();\n} finally {\n")
      .append("if (pageContext != null) _jspxFactory.releasePageContext(pageContext);\n}\n}\n}\n}\n");
    return s.toString();
  }

  private static class Element
  {
    String name;
    String close = "";
    String handler;
    int kind;
    String page;
    boolean flush;

    Element(String name)
    {
      this.name = name;
    }
  }

  /** A request-time attribute value: the Java expression of a <%= %> in the value. */
  private static class Expression
  {
    String code;

    Expression(String code)
    {
      this.code = code;
    }
  }

  /**
   * Defines the classes compiled for one page. The page support class is always the server's own,
   * so that pages of an application whose loader hides the server's classes still link.
   */
  private static class PageClassLoader extends ClassLoader
  {
    private Map classes;
    private ProtectionDomain domain;

    PageClassLoader(ClassLoader parent, Map classes, ProtectionDomain domain)
    {
      super(parent);
      this.classes = classes;
      this.domain = domain;
    }

    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
      if (name.equals(JSPPage.class.getName()))
        return JSPPage.class;
      return super.loadClass(name, resolve);
    }

    protected Class findClass(String name) throws ClassNotFoundException
    {
      byte[] data = (byte[]) classes.get(name);
      if (data == null)
        throw new ClassNotFoundException(name);
      return defineClass(name, data, 0, data.length, domain);
    }
  }
}
