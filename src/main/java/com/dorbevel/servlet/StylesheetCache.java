package com.dorbevel.servlet;

import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

/**
 * A compiled stylesheet and the file it came from (null when it has no modification time), with
 * a pool of transformers made from it. It stays valid while the file keeps its modification time.
 */
public class StylesheetCache
{
  public Source source;
  public File file;
  public long lastModified;
  public Templates templates;
  /**
   * The media type of the stylesheet's output, or null.
   */
  public String contentType;

  private Transformer[] transformers = new Transformer[4];
  private int transformerCount;

  public boolean isValid()
  {
    return file == null || file.lastModified() == lastModified;
  }

  public synchronized Transformer getTransformer()
    throws TransformerConfigurationException
  {
    if (transformerCount > 0)
    {
      Transformer transformer = transformers[--transformerCount];
      transformers[transformerCount] = null;
      return transformer;
    }
    return templates.newTransformer();
  }

  public synchronized void releaseTransformer(Transformer transformer)
  {
    transformer.reset();
    if (transformerCount >= transformers.length)
    {
      Transformer[] newTransformers = new Transformer[transformers.length * 2];
      System.arraycopy(transformers, 0, newTransformers, 0, transformerCount);
      transformers = newTransformers;
    }
    transformers[transformerCount++] = transformer;
  }
}
