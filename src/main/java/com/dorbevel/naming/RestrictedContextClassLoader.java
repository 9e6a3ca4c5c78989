/*
 * Class loader that refuses classes whose bytecode refers to any restricted package. verifyClass
 * first scans the raw class bytes for each package name as a plain byte sequence. Only when one
 * occurs does it parse the class with ClassSerialization and ask whether a restricted package is
 * accessed. A hit throws AccessControlException; a null name list turns the check off. The parser
 * is created on first need and reused for later classes.
 */
package com.dorbevel.naming;

import com.dorbevel.bytecode.ClassSerialization;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.AccessControlException;
import java.security.ProtectionDomain;
import java.util.List;

import javax.naming.Context;

public class RestrictedContextClassLoader
  extends ContextClassLoader
{
  private ByteString[] restrictedPackageNames;
  private ClassSerialization serialization;
      
  public RestrictedContextClassLoader(ClassLoader parent, Context[] contexts, List friends, ProtectionDomain domain, ByteString [] restrictedPackageNames)
  {
    super(parent,contexts, friends, domain);
    
    this.restrictedPackageNames = restrictedPackageNames;
  }

  protected void verifyClass(String name, byte[] b, int s, int ln)  
    throws ClassFormatError, java.security.AccessControlException, IOException
  {
    if(restrictedPackageNames == null)
      return;
    
    // Quick byte scan: only parse the class if a restricted package name occurs in it
    boolean mayContain = false;
    // Exclusive end of the class bytes, so the scan covers b[s] up to b[s+ln-1].
    int last = s + ln;
        
    for(int i=0;i<restrictedPackageNames.length;i++)
    {
      ByteString pn = restrictedPackageNames[i];
      byte first = pn.data[pn.offset];
      
      for(int k=s;k<last;k++)
      {
        if(b[k] == first)
        {
          int j=0;
          // The k+j<last bound ends a match at the end of the class bytes, so a partial name at
          // the tail does not count.
          while(j<pn.length && k+j<last && (b[k+j] == pn.data[pn.offset+j]))
            j++;
          
          if(j==pn.length)
          {
            mayContain = true;
            break;
          }
        }
      }
      
      if(mayContain)
        break;
    }
    
    if(!mayContain)
      return;
    
    if(serialization == null)
      serialization = new ClassSerialization();  
    
    // Parses only the ln bytes starting at s, the same range the scan covered.
    serialization.read(name,new DataInputStream(new ByteArrayInputStream(b,s,ln)), null, 1, false);
    
    for(int i=0;i<restrictedPackageNames.length;i++)
    {
      ByteString ac = serialization.accessesPackage(restrictedPackageNames[i]);
      
      if(ac != null)
        throw new AccessControlException("Class "+name+" attempted to access a protected class ("+((ByteString)ac.clone()).replace('/','.')+")");
    }
  }
}
