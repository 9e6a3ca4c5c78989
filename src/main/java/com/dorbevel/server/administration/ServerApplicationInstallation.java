/*
 * Deploys an uploaded enterprise archive, given either as a byte array or as a stream with a
 * length, and reports each step to the deploying client. deploy checks the name, writes the
 * archive into the application directory, uninstalls any running application of that name, builds
 * an <application> element, parses and stores the configuration, then either starts the
 * application or re-initializes the applications. handleEvent logs every step and lets the client
 * cancel at the first one. The whole sequence runs between enterDeploymentArea and
 * exitDeploymentArea.
 */
package com.dorbevel.server.administration;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationConfigReference;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerConfig;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.http.HttpApplicationReference;
import com.dorbevel.server.http.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * Deploys an uploaded enterprise archive: the archive is written to the application directory,
 * an &lt;application&gt; entry for it is added to server.xml (replacing an application of the same
 * name), the configuration is stored and the application is started.
 */
public class ServerApplicationInstallation
  implements ApplicationInstallation
{
  /**
   * The attributes of the &lt;application&gt; entry that the parameters of a deployment may set.
   */
  protected static final String[] ENTRY_ATTRIBUTES = { "parent", "auto-start", "deployment-directory" };

  protected ApplicationServer server;
  protected String archiveName;
  protected byte[] data;
  protected InputStream in;
  protected long length;
  protected ApplicationInstallationInstructionSource instructionSource;

  public ServerApplicationInstallation(ApplicationServer server, String archiveName, byte[] data,
                                       ApplicationInstallationInstructionSource instructionSource)
  {
    this.server = server;
    // Only the last path element is kept, so "dir/shop.ear" becomes "shop.ear" and the target is
    // always directly inside the application directory.
    this.archiveName = new File(archiveName).getName();
    this.data = data;
    this.instructionSource = instructionSource;
  }

  /**
   * @param length the number of bytes to read from the stream, -1 to read it to its end
   */
  public ServerApplicationInstallation(ApplicationServer server, String archiveName, InputStream in, long length,
                                       ApplicationInstallationInstructionSource instructionSource)
  {
    this.server = server;
    this.archiveName = new File(archiveName).getName();
    this.in = in;
    this.length = length;
    this.instructionSource = instructionSource;
  }

  public String getArchiveName()
  {
    return archiveName;
  }

  /**
   * Logs the event and passes it on to the deploying client, whose answer decides whether the
   * deployment goes on. Without a client it always goes on.
   */
  public boolean handleEvent(String message, int severity)
    throws RemoteException
  {
    server.log(archiveName + ": " + message);
    // With no instruction source the answer is true; otherwise the client's answer is returned.
    return instructionSource == null || instructionSource.handleEvent(message, severity);
  }

  public void deploy(String applicationName, File file)
    throws IOException, InstantiationException
  {
    deploy(applicationName, file, null);
  }

  /**
   * @param parameters attributes of the &lt;application&gt; entry: parent (the name of the parent
   *                   application), auto-start ("false" starts it on its first use),
   *                   deployment-directory; may be null
   */
  public void deploy(String applicationName, File file, Map parameters)
    throws IOException, InstantiationException
  {
    if (applicationName == null || applicationName.length() == 0)
      throw new InstantiationException("No application name given for " + archiveName);
    // The default application is the parent of the others and may not be replaced by a deployment.
    if (server.getDefaultApplication() != null && applicationName.equals(server.getDefaultApplication().getName()))
      throw new InstantiationException("'" + applicationName + "' is the global application and cannot be replaced");

    ApplicationServerConfig config = server.getConfig();
    // The configuration must be an XMLApplicationServerConfig; any other kind makes this cast
    // throw ClassCastException.
    XMLApplicationServerConfig xmlConfig = (XMLApplicationServerConfig) config;
    File target = new File(config.getApplicationDirectory(), archiveName);

    // Paired with exitDeploymentArea in the finally block, so the area is left even when a step
    // throws.
    server.enterDeploymentArea();
    try
    {
      // A false answer cancels before anything is written; that exception is then reported by the
      // catch below with severity 2.
      if (!handleEvent("Deploying " + archiveName + " as application " + applicationName + "...", 0))
        throw new InstantiationException("Deployment of " + archiveName + " cancelled");

      // The new archive is written before the old version is uninstalled, so an IOException here
      // leaves the running application in place.
      writeArchive(target, file);

      if (server.getApplicationNames().contains(applicationName))
      {
        // The old application is uninstalled only if the name is known and the lookup returns an
        // instance.
        Application old = server.getApplication(applicationName, this);
        if (old != null)
        {
          handleEvent("Removing the previous version of " + applicationName, 0);
          server.uninstall(old);
        }
      }

      // The path is relative to the application directory string, e.g. "applications" and
      // "shop.ear" give "applications/shop.ear".
      Element entry = createEntry(applicationName, xmlConfig.getApplicationDirectoryString() + "/" + archiveName, parameters);
      ApplicationConfigReference reference = new ApplicationConfigReference(entry, config.getURL(), false, config.getAutoStartApplications());
      reference.setConfig(xmlConfig.parseApplicationConfig(reference, xmlConfig));
      config.addApplicationConfigReference(reference);
      config.store();

      // An explicit auto-start starts the application only for "true" in any case, so "false" or
      // "yes" do not start it; without the attribute the server-wide setting decides.
      boolean autoStart = entry.hasAttribute("auto-start") ? "true".equalsIgnoreCase(entry.getAttribute("auto-start")) : config.getAutoStartApplications();
      if (autoStart)
        start(reference);
      else
        server.initializeApplications();

      handleEvent("Application " + applicationName + " deployed", 0);
    }
    catch (InstantiationException e)
    {
      // Only InstantiationExceptions are reported to the client before being rethrown;
      // IOExceptions propagate without an event.
      handleEvent("Error deploying " + applicationName + ": " + e.getMessage(), 2);
      throw e;
    }
    finally
    {
      server.exitDeploymentArea();
    }
  }

  protected void start(ApplicationConfigReference reference)
    throws InstantiationException
  {
    // With no parent name the application hangs under the default application; a named parent that
    // cannot be found aborts the start.
    Application parent = reference.getParentName() == null ? server.getDefaultApplication() : server.getApplication(reference.getParentName(), this);
    if (parent == null)
      throw new InstantiationException("Parent application '" + reference.getParentName() + "' not found");

    Application application = new Application(server, parent, server.isSecure(), null);
    server.addApplication(reference.getConfig(), application, this);
    application.initHttp();

    HttpServer httpServer = server.getHttpServer();
    // The HTTP server is optional; when present, its HTTP applications under the new application's
    // name are invalidated.
    if (httpServer != null)
      httpServer.invalidateHttpApplications(new HttpApplicationReference(application.getName(), null));
  }

  /**
   * Writes the uploaded archive to target, unless target is the archive's own file.
   */
  protected void writeArchive(File target, File file)
    throws IOException
  {
    // Comparing canonical paths also catches differing spellings of the same file, e.g.
    // "./a/../shop.ear" and "shop.ear"; in that case nothing is written.
    if (file != null && file.getCanonicalFile().equals(target.getCanonicalFile()))
      return;

    target.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(target);
    try
    {
      if (data != null)
        out.write(data);
      else if (in != null)
      {
        byte[] buffer = new byte[8192];
        // A negative length means read to the end of the stream.
        long left = length < 0 ? Long.MAX_VALUE : length;
        while (left > 0)
        {
          // The request never exceeds the buffer, so the int cast is exact; e.g. a length of 10000
          // is read as 8192 bytes, then 1808.
          int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
          if (read < 0)
          {
            // With a known length an early end is an error, e.g. a length of 10000 ending after
            // 6000 reports "ended after 6000 of 10000 bytes".
            if (length >= 0)
              throw new IOException("Archive " + archiveName + " ended after " + (length - left) + " of " + length + " bytes");
            break;
          }
          out.write(buffer, 0, read);
          left -= read;
        }
      }
      else
        throw new IOException("No content given for archive " + archiveName);
    }
    finally
    {
      out.close();
    }
  }

  protected Element createEntry(String applicationName, String path, Map parameters)
    throws InstantiationException
  {
    Element entry;
    try
    {
      // The element belongs to a fresh, otherwise empty document and is only used to carry the
      // attributes into ApplicationConfigReference.
      entry = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("application");
    }
    catch (ParserConfigurationException e)
    {
      throw new InstantiationException("Error creating the application entry: " + e.getMessage());
    }
    entry.setAttribute("name", applicationName);
    entry.setAttribute("path", path);

    if (parameters != null)
    {
      // Only the keys in ENTRY_ATTRIBUTES are copied, as their toString values; other keys and
      // null values are ignored.
      for (int i = 0; i < ENTRY_ATTRIBUTES.length; i++)
      {
        Object value = parameters.get(ENTRY_ATTRIBUTES[i]);
        if (value != null)
          entry.setAttribute(ENTRY_ATTRIBUTES[i], value.toString());
      }
    }
    return entry;
  }
}
