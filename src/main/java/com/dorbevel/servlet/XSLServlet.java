/*
 * Receives an XML document as the request body and answers with the result of applying the
 * stylesheet that the document itself names, found with TrAX getAssociatedStylesheet. The body is
 * parsed into a Source, kept per servlet path and reused only while later bodies are byte-for-byte
 * identical. Compiled Templates are cached per stylesheet system ID. Transformed bytes are cached
 * on the document per User-Agent and charset pair. TransformerFactory and DocumentBuilder
 * instances are pooled in stacks, and the servlet also acts as the URIResolver for stylesheet
 * includes and document() calls.
 */
package com.dorbevel.servlet;

import com.dorbevel.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Implementing URIResolver lets the same instance serve as resolver for both pooled factories and
 * borrowed transformers, so relative references are resolved against the module: or file: system
 * IDs built in service.
 */
public class XSLServlet extends HttpServlet implements URIResolver {

  /**
   * Selects how the request body is wrapped as a transformation Source. Only the sourceType field
   * chooses among these, and it defaults to DOM.
   */
  public final static int SOURCE_STREAM = 1;
  public final static int SOURCE_SAX    = 2;
  public final static int SOURCE_DOM    = 3;

  /**
   * documents maps servlet path to XMLCache and stylesheets maps system ID to StylesheetCache.
   * Each map is guarded by synchronizing on the map itself.
   */
  protected Map documents   = new WeakHashMap();
  protected Map stylesheets = new WeakHashMap();

  private int sourceType=SOURCE_DOM;
  private int cacheMaxSize=50;

  private String defaultContentType;

  /**
   * Stack pool of idle factories: slots 0 to factoriesCount-1 hold entries, and access goes
   * through the synchronized get and release methods.
   */
  private TransformerFactory[] factories = new TransformerFactory[4];
  private int factoriesCount;

  private DocumentBuilder[] documentBuilders = new DocumentBuilder[4];
  private int documentBuildersCount;

  public void init() {
    defaultContentType = getInitParameter("defaultContentType");
  }

  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // The body is buffered whole because the same bytes are compared with the cached document and
    // then re-parsed. If the stream ends early, the remaining slots keep their zero value.
    byte[]                 data=new byte[request.getContentLength()];
    InputStream            in;

    in=request.getInputStream();
    // Read the whole body, a single read may return fewer bytes
    int length=0;
    while(length<data.length) {
      int count=in.read(data,length,data.length-length);
      if(count<0)
        break;
      length+=count;
    }
    in.close();

    String servletPath=request.getServletPath();
    // getRealPath gives null when the path has no file system location. A module: pseudo-URI is
    // then used, which resolve() recognizes. For example, C:\app\a.xml becomes file:/C:/app/a.xml,
    // and /srv/a.xml becomes file:/srv/a.xml.
    String sourceId=getServletContext().getRealPath(servletPath);
    if(sourceId==null)
      sourceId="module:"+servletPath;
    else {
      sourceId=sourceId.replace(File.separatorChar,'/');
      if(!sourceId.startsWith("/"))
        sourceId="file:/"+sourceId;
      else
        sourceId="file:"+sourceId;
    }
      
    // The User-Agent is passed as the media argument of the stylesheet lookup, so it and the
    // request charset together key the cached results.
    String          client=request.getHeader("User-Agent");
    String          charset=request.getCharacterEncoding();
    XMLCache        document;

    synchronized(documents) {
      document=(XMLCache)documents.get(servletPath);
    }

    response.getOutputStream();

    if(document!=null) {
      // A cached document counts only if the new body is identical; otherwise a fresh XMLCache is
      // built and later replaces the map entry.
      if(!Arrays.equals(data,document.data))
        document=null;
    }

    // First check for a cached result that matches the client/charset
    if(document!=null) {
      // Locking the document keeps its result list stable while it is scanned.
      synchronized(document) {
        for(int i=0;i<document.resultCount;i++) {
          XSLResult entry=document.results[i];

          if(equals(client,entry.client)) {
            if(equals(charset,entry.charset)) {
              if(entry.stylesheet.isValid()) {
                writeResult(response, entry);
                return;
              }
              else {
                // The stylesheet was modified, remove entry
                document.removeResult(i);
                // Decrementing makes the loop re-check index i after removeResult.
                i--;
              }
            }
          }
        }
      }
    }

    if(document==null)
      document=new XMLCache(data);

    try {
      XSLTransformationHandler errorHandler=new XSLTransformationHandler(getServletContext(), request);

      // The Source is built once per XMLCache and reused for every later transformation of the
      // same body.
      if(document.source==null) {

        switch(sourceType) {
        case XSLServlet.SOURCE_STREAM: {
          Reader reader;

          if(charset==null)
            reader=new InputStreamReader(new ByteArrayInputStream(data));
          else
            reader=new InputStreamReader(new ByteArrayInputStream(data),charset);

          document.source=new StreamSource(reader,sourceId);
        }

        case XSLServlet.SOURCE_SAX: {
          try {
            SAXParserFactory factory=SAXParserFactory.newInstance();
            InputSource      input=new InputSource(new ByteArrayInputStream(data));
            XMLReader        reader;

            input.setSystemId(sourceId);
            reader=factory.newSAXParser().getXMLReader();
            document.source=new SAXSource(reader,input);
          }
          catch(SAXException ex) {
            displayError(response,"Error reading XML source",ex.getMessage());
            return;
          }

          break;
        }

        case XSLServlet.SOURCE_DOM: {
          DocumentBuilder builder=getDocumentBuilder();
          InputSource input=new InputSource(new ByteArrayInputStream(data));
          input.setSystemId(sourceId);
          Document sourceDocument;

          builder.setErrorHandler(errorHandler);

          try {
            sourceDocument=builder.parse(input);
            releaseDocumentBuilder(builder);
            document.source=new DOMSource(sourceDocument,sourceId);
          }
          catch(SAXException ex) {
            // Problems gathered by the handler during parsing are shown in preference to the bare
            // exception message.
            String  problems=errorHandler.getProblems();

            displayError(response,"Error parsing source XML for "+servletPath,(problems.length()>0)?problems:ex.getMessage());
            return;
          }

          break;
        }
        }

        // Only a document whose source was built successfully is published to the shared map.
        synchronized(documents) {
          documents.put(servletPath,document);
        }
      }

      TransformerFactory factory=getFactory();

      factory.setErrorListener(errorHandler);	//attaching our transformation error handler

      String clientBackup=client;
      String charsetBackup=charset;

      try {
        Source stylesheet;

        // Get stylesheet with both client and charset
        stylesheet=factory.getAssociatedStylesheet(document.source,client,null,charset);

        // Failures of the fallback lookups below are ignored
        try {
          if(stylesheet==null) {
            // Get stylesheet without charset
            stylesheet=factory.getAssociatedStylesheet(document.source,client,null,null);
          }
          charsetBackup=null;
        }
        catch (TransformerException e) {
        }

        try {
          if(stylesheet==null) {
            // Get stylesheet without client
            stylesheet=factory.getAssociatedStylesheet(document.source,null,null,charset);
          }
          clientBackup=null;
        }
        catch (TransformerException e) {
        }

        if(stylesheet==null)
          // Get stylesheet without client nor charset
          stylesheet=factory.getAssociatedStylesheet(document.source,null,null,null);

        // With no associated stylesheet, the body is echoed back unchanged under the request's own
        // content type.
        if(stylesheet==null) {
          response.setContentType(request.getContentType());
          response.setContentLength(data.length);
          response.getOutputStream().write(data);
          response.getOutputStream().close();
          return;
        }
        else {
          String         id=stylesheet.getSystemId();

          // The system ID is required because it is both the cache key and the source of the
          // stylesheet's file location.
          if(id==null) {
            displayError(response,"Transformer implementation error","Stylesheet didnt have a system ID, check the TRAX implementation used");
            return;
          }
        
          StylesheetCache entry;

          // Lookup, validation and compilation all happen under one lock, so compiles of different
          // stylesheets are serialized and the same stylesheet is never compiled twice at once.
          synchronized(stylesheets) {
            entry=(StylesheetCache)stylesheets.get(id);
    
            if(entry!=null) {
              if(!entry.isValid())
                entry=null;
            }

            if(entry==null) {
              java.net.URL url=new java.net.URL(id);

              entry=new StylesheetCache();
              entry.source=stylesheet;
              entry.file=(new File(url.getFile()));
              // File.lastModified returns 0 for a missing file, so for stylesheets not backed by a
              // readable file, such as module: IDs, entry.file is cleared.
              entry.lastModified=entry.file.lastModified();

              if(entry.lastModified<=0)
                entry.file=null;
        
              entry.templates=factory.newTemplates(entry.source);

              try {
                // The media-type from xsl:output becomes the response type. Any failure leaves it
                // null so writeResult falls back to the configured default.
                entry.contentType=entry.templates.getOutputProperties().getProperty(OutputKeys.MEDIA_TYPE);
              }
              catch(Throwable th) {
              }
	  
              stylesheets.put(id,entry);
            }
          }

          boolean found=false;

          synchronized(document) {
            for(int i=0; i<document.resultCount; i++) {
              XSLResult ref=document.results[i];

              // Another client or charset already produced output with this same compiled
              // stylesheet. Its bytes are shared and registered under the current key, so the next
              // identical request hits the first cache check.
              if(ref.stylesheet==entry) {
                found=true;

                document.addResult(new XSLResult(client,charset,entry,ref.output));
      
                writeResult(response, ref);
                break;
              }
            }
          }

          if(!found) {
            // The transformer is borrowed from the stylesheet entry and gets this request's error
            // handler and the servlet as resolver.
            Transformer transformer=entry.getTransformer();
            transformer.setErrorListener(errorHandler);
            transformer.setURIResolver(this);

            ByteArrayOutputStream output=new ByteArrayOutputStream();
              
            try {
              transformer.transform(document.source,new StreamResult(output));
            }
            catch (TransformerException ex) {
              String  problems=errorHandler.getProblems();
              
              displayError(response,"Error applying XSL",(problems.length()>0)?problems:ex.getMessage());
              return;
            }

            byte[]    outputData=output.toByteArray();

            // The transformer is returned to its entry only after a successful transform.
            entry.releaseTransformer(transformer);
        
            XSLResult ref=new XSLResult(client,charset,entry,outputData);
            document.addResult(ref);

            writeResult(response, ref);
          }
        }
      } finally {
        releaseFactory(factory);
      }
    }
    catch(ParserConfigurationException e) {
      displayError(response,"Error initializing XML parser, configuration error",e.getMessage());
    }
    catch(TransformerConfigurationException e) {
      displayError(response,"Error initializing XSL transformer, configuration error",e.getMessage());
    }
  }

  /**
   * Pops the most recently released factory, or creates one with this servlet as resolver. A
   * pooled factory keeps its last error listener, which service replaces on each use.
   */
  public synchronized TransformerFactory getFactory() {
    if (factoriesCount > 0) {
      return factories[--factoriesCount];
    } else {
      TransformerFactory factory = TransformerFactory.newInstance();
      factory.setURIResolver(this);
      return factory;
    }
  }

  public synchronized void releaseFactory(TransformerFactory factory) {
    // A full stack doubles in size, so releasing a fifth factory grows it from 4 to 8 slots.
    if (factoriesCount >= factories.length) {
      // grow
      TransformerFactory[] newFactories = new TransformerFactory[factories.length * 2];
      System.arraycopy(factories, 0, newFactories, 0, factories.length);
      factories = newFactories;
    }
    factories[factoriesCount++] = factory;
  }

  /**
   * New builders come from a factory with external general and parameter entities turned off. If
   * the parser rejects either feature, that failure is ignored and the builder is still created.
   */
  public synchronized DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
    if (documentBuildersCount > 0) {
      return documentBuilders[--documentBuildersCount];
    } else {
      DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities in the parsed source
      try {
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (ParserConfigurationException ex) {
      }
      DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
      return documentBuilder;
    }
  }

  public synchronized void releaseDocumentBuilder(DocumentBuilder documentBuilder) {
    if (documentBuildersCount >= documentBuilders.length) {
      // grow
      DocumentBuilder[] newDocumentBuilders = new DocumentBuilder[documentBuilders.length * 2];
      System.arraycopy(documentBuilders, 0, newDocumentBuilders, 0, documentBuilders.length);
      documentBuilders = newDocumentBuilders;
    }
    documentBuilders[documentBuildersCount++] = documentBuilder;
  }

  /**
   * Relative hrefs are joined to the directory part of base. For base module:/docs/page.xml and
   * href style.xsl, base trims to module:/docs/, giving /docs/style.xsl, which is read from the
   * servlet context. Other bases are opened as URLs, and hrefs starting with / are opened as file
   * paths.
   */
  public Source resolve(String href, String base) throws TransformerException {
    if(!href.startsWith("/")) {
      // Relative url
      java.io.InputStream str;

      if(base!=null)
        if(!base.endsWith("/"))
          base=base.substring(0,base.lastIndexOf('/')+1);

      if(base.startsWith("module:")) {
        base=base.substring("module:".length());

        if(base.endsWith("/"))
          href=base+href;
        else
          href=base+'/'+href;

        str=getServletContext().getResourceAsStream(href);
      }
      else {
        if(base.endsWith("/"))
          href=base+href;
        else
          href=base+'/'+href;

        try {
          URL resource=new URL(href);
          str=resource.openStream();
        }
        catch(MalformedURLException ex) {
          throw new TransformerException("Resource "+href+" does not exist, malformed URL: "+ex.getMessage());
        }
        catch(IOException ex) {
          throw new TransformerException("Error loading resource "+href+": "+ex.getMessage());
        }
      }

      // Only the module: branch can yield null, since getResourceAsStream returns null for a
      // missing resource, while URL failures throw earlier.
      if(str!=null)
        return new StreamSource(str,href);
      else
        throw new TransformerException("Resource "+href+" does not exist");
    }
    else {
      // Absolute path
      InputStream resource;

      try {
        resource=new FileInputStream(href);
      }
      catch(IOException ex) {
        throw new TransformerException("Resource "+href+" does not exist: "+ex.getMessage());
      }

      return new StreamSource(resource,href);
    }
  }

  // Null-safe string comparison
  public static boolean equals(String parameter, String client) {
    // Two nulls compare equal; null against any non-null string does not.
    if(parameter==null)
      return client==null;

    return parameter.equals(client);
  }

  public void writeResult(HttpServletResponse response, XSLResult result) 
    throws java.io.IOException 
  { 
    response.setHeader("Last-Modified",null); // Clear the Last-Modified header
	// Content type precedence is the stylesheet's media-type, then the defaultContentType init
	// parameter, else none is set.
	if (result.stylesheet.contentType!=null) response.setContentType(result.stylesheet.contentType); 
    else if(defaultContentType!=null) response.setContentType(defaultContentType); 
    response.setContentLength(result.output.length);
    response.getOutputStream().write(result.output);
    response.getOutputStream().close();
  }

  public void displayError(HttpServletResponse response, String name, String msg) throws java.io.IOException {
    // Only angle brackets in the message are escaped. A null message is printed as the text null
    // through string concatenation.
    if(msg!=null) {
      msg=StringUtils.replace(msg,"<","&lt;");
      msg=StringUtils.replace(msg,">","&gt;");
    }

    response.setHeader("Last-Modified",null);
    response.setContentType("text/html");
    response.getOutputStream().println("<HTML><HEAD><TITLE>"+name+"</TITLE></HEAD><BODY><PRE>"+msg+"</PRE></BODY></HTML>");
    response.getOutputStream().close();
  }
}
