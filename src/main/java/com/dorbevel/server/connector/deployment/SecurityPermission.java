/*
 * Represents one security-permission descriptor entry: a description plus a policy-file-style spec
 * text. In orion mode with enabled="true", that text is parsed at construction into a
 * java.security PermissionCollection. parsePermissionText splits the text after "grant" into
 * ';'-separated entries. parsePermissionEntry then walks each entry with a small state machine to
 * get the permission class, target and optional action. processName strips quotes and expands
 * ${...} system properties through the privileged doGetProperty action. The class is then loaded
 * from the thread's context class loader and built by reflection. writeXML and writeOrionXML write
 * the description and the raw spec text back, the latter with the enabled flag.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

public class SecurityPermission implements XMLizable {
	private String description;
	private String permissionText;
    private boolean orionMode;
    private boolean enabled;
	private PermissionCollection permissions;

	/**
	 * Parsing happens only when orionMode is true and the enabled attribute equals "true" ignoring
	 * case. In every other case permissions stays null, and a malformed spec surfaces as
	 * InstantiationException only in the parsing case.
	 */
	public SecurityPermission(Node node, boolean orionMode)
	                   throws InstantiationException {
        this.orionMode = orionMode;
		description = XMLUtils.getSubnodeValue(node, "description");
		permissionText = XMLUtils.getSubnodeValue(node, "security-permission-spec");

        enabled = false;
        if ( orionMode ) {
            enabled = "true".equalsIgnoreCase(XMLUtils.getNodeAttribute(node, "enabled"));

            // call parsePermissionText now, since we know if this entry is 
            // enabled or not.
            if (enabled) {
        		parsePermissionText();
        	}
        }
	}


	public SecurityPermission(Node node)
	                   throws InstantiationException {
          this(node, false);
	}

    /**
     * Sets only the flag. It does not parse the spec text, so getPermissions still returns
     * whatever collection the constructor built.
     */
    public void enable() {
      this.enabled = true;
    } // end of enable()

	public void writeXML(PrintWriter out, String indention) {
		out.println(indention + "<security-permission>");
		out.println(indention + "\t<description>" +
		             XMLUtils.encode(description) + "</description>");
		out.println(indention +
		             "\t<security-permission-spec>" +
		             XMLUtils.encode(permissionText) +
		             "</security-permission-spec>");
		out.println(indention + "</security-permission>");
	}


    public void writeOrionXML(PrintWriter out, String indention) {
		out.println(indention + "<security-permission enabled=\"" + (enabled?"true":"false") + "\">");
        out.println(indention + "\t<description>" +
		             XMLUtils.encode(description) + "</description>");
		out.println(indention +
		             "\t<security-permission-spec>" +
		             XMLUtils.encode(permissionText) +
		             "</security-permission-spec>");
		out.println(indention + "</security-permission>");
    } // end of writeOrionXML(PrintWriter, String)


    /**
     * Runs System.getProperty inside AccessController.doPrivileged, so the lookup is checked
     * against this class's own protection domain rather than those of its callers. It returns null
     * for an undefined property.
     */
    private String getProperty(String propertyName) throws InstantiationException {
		String prop = null;
		try {
		    doGetProperty dgp = new doGetProperty(propertyName);
		    prop = (String)AccessController.doPrivileged(dgp);
		} catch (PrivilegedActionException pae) {
			throw new InstantiationException("Unable to read property " + propertyName + " - " + pae.getException());
		}

	    return prop;
    } // end of getProperty(String)


    /**
     * Takes the raw slice of a token. If the slice begins with '"' and the character just past it
     * is '"', the opening quote is dropped; the closing quote already lies outside the slice. Each
     * ${name} is replaced by the system property, and an undefined property expands to nothing.
     */
    private String processName(char[] nameInChar, int nameOffset, int length) throws InstantiationException {
		if (nameInChar == null || length < 0 || nameOffset >= nameInChar.length)
			return null;
		
		int startIndex = nameOffset;
		int endIndex = nameOffset + length - 1;
		if ( endIndex >= nameInChar.length )
			endIndex = nameInChar.length - 1;
		
		if (nameInChar[startIndex] == '"' && endIndex + 1 < nameInChar.length && nameInChar[endIndex + 1] == '"') {
			startIndex++;
		}
		
		StringBuffer result = new StringBuffer();
		
		int offset = startIndex;
		int len = 0;
		boolean possibleProperty = false;
		boolean propertyMode = false;
		int propertyStartIndex = 0;
		
		for (int i = startIndex; i <= endIndex; i++) {
			if (nameInChar[i] == '$')
				possibleProperty = true;
			else if (nameInChar[i] == '{') {
				if (possibleProperty) {
					propertyMode = true;
					// len counts the '$' that preceded '{', so len-1 copies the literal text
					// before "${". For "a${x}b", "a" is appended here, the value of x at the '}',
					// and "b" after the loop.
					result.append(nameInChar, offset, len-1);
					propertyStartIndex = i;
					possibleProperty = false;
				}
			} else
				possibleProperty = false;
				
			if (!propertyMode)
				len++;
			else if (nameInChar[i] == '}') {
				// '}' directly after '{' means the name is empty, as in "${}". That case is
				// rejected instead of looking up an empty property name.
				if ( i <= (propertyStartIndex + 1) ) {
					throw new InstantiationException("Empty property \"${}\" is invalid");
				}
				String expandedProperty = getProperty(new String(nameInChar, propertyStartIndex + 1, i-propertyStartIndex-1));
				if (expandedProperty != null)
					result.append(expandedProperty);
				propertyMode = false;
				offset = i+1;
				len = 0;
			}
		}
		result.append(nameInChar, offset, len);
		
		return result.toString(); 			
    } // end of processName(char[], int, int)


    /**
     * Returns null for a null entry and for an entry that names no class, such as the closing "}".
     * The loop ends a token at whitespace outside quotes, at a closing quote, at a comma in the
     * target or action position, or at the last character.
     */
    private Permission parsePermissionEntry(String permissionEntry) throws InstantiationException {
		Permission p = null;
		String permissionClassName = null;
		String targetName = null;
		String actionName = null;
		
		int mode = 0;
		/*
		 * mode = 0 => spaces etc, check for "permission" or "{" or "}"
		 * mode = 1 => read in permission class
		 * mode = 2 => read in targetName
		 * mode = 3 => read in actionName (optional)
		 * mode = 4 => end of parsing - ignore other entries
		 */
		
		if (permissionEntry == null)
			return null;
		
		char[] entryAsChar = permissionEntry.toCharArray();
		int len = entryAsChar.length;
		
		int i;
		
		int tokenStartIndex = 0;
		boolean parsingToken = false;
		boolean inQuotes = false;
		boolean endOfToken = false;
		
		for (i = 0; i < len; i++) {
			char c = entryAsChar[i];
				
			if (c != ' ' && c != '\t' && c != '\n' && c != '\r' && c != '\f') {
				if (c == '"') {
					if (inQuotes) {
						parsingToken = false;
						endOfToken = true;
						inQuotes = false;
					} else {
						if (!parsingToken) {
							parsingToken = true;
							tokenStartIndex = i;
						}
						inQuotes = true;
					}
				} else if (c == ',') {
					if (!inQuotes) {
						if (mode == 2 || mode == 3) {
							if (parsingToken) {
								parsingToken = false;
								endOfToken = true;
							}
						}  else if (mode == 4 && !parsingToken) {
							// ignore for now
						}  else
							throw new InstantiationException("unexpected ',' in security-permission-spec: " +  new String(entryAsChar, 0, i+1));
					}
				} else {
					if (!parsingToken) {
						parsingToken = true;
						tokenStartIndex = i;
					}
				}
			} else {
				// spaces
				if (parsingToken && !inQuotes) {
					parsingToken = false;
					endOfToken = true;
				}
			}
			// At the last character, i is moved to len so the token length i-tokenStartIndex
			// includes that character. This also makes the loop exit after this pass.
			if ( i == len-1 && parsingToken) {
				endOfToken = true;
				parsingToken = false;
				i = len;
			}

			if (endOfToken) {
				switch (mode) {
					case 0:
						String thisToken = new String(entryAsChar, tokenStartIndex, (i-tokenStartIndex));
						// "{permission" is accepted because the first entry still carries the '{'
						// that parsePermissionText leaves attached to it.
						if (thisToken.equalsIgnoreCase("{permission") || 
						    thisToken.equalsIgnoreCase("permission"))
							mode++;
						else if (thisToken.equals("}"))
							mode = 4;
						else if (thisToken.equals("{"))
							; // do nothing
						else
							throw new InstantiationException("Parsed '" + thisToken + "' when \"permission\" is expected in security-permission-spec: " + permissionEntry);
						break;
					case 1:
						permissionClassName = new String(entryAsChar, tokenStartIndex, (i-tokenStartIndex));
						mode++;
						break;
					case 2:
					case 3:
						try {
							// Expand any ${...} system properties in the target or action name.
							String processedToken = processName(entryAsChar, tokenStartIndex, (i-tokenStartIndex));
								
							// A signedBy clause ends the entry. Anything after it, and an action
							// that would have followed, is ignored.
							if (processedToken.equals("signedBy")) {
								mode = 4;
								// And we're done here
								break;
							}

							if (mode == 2)
								targetName = processedToken;
							else					
								actionName = processedToken;
							mode++;
							break;
						
						} catch (InstantiationException e) {
							throw new InstantiationException("Unable to expand property in security-permission-spec: " + permissionEntry + " - " + e.getMessage());
						}
					default:
						break;
				}
				endOfToken = false;
			}
		}
		
		if (permissionClassName == null)
			return null;
		
		try {
			Class permClass = Class.forName(permissionClassName, true, Thread.currentThread().getContextClassLoader());
            if (permClass != null) {
                Constructor constructor = null;
                // Chooses the constructor by how many names were read. No target uses the
                // no-argument constructor, a target alone uses (String), and a target plus an
                // action uses (String, String).
                if (targetName == null) {
                	p = (Permission)permClass.newInstance();
                } else if (actionName != null) {
                	constructor = permClass.getConstructor(new Class[] {targetName.getClass(), actionName.getClass()});
                	p = (Permission)constructor.newInstance(new String[] {targetName, actionName});
                } else {
                	constructor = permClass.getConstructor(new Class[] {targetName.getClass()});
                	p = (Permission)constructor.newInstance(new String[] {targetName});
                }
            }
			return p;
		} catch ( InvocationTargetException e) {
          e.printStackTrace();
            throw new InstantiationException("Error creating a Permssion for security-permission-entry: " + permissionEntry + " - " + e.getTargetException());
        } catch ( InstantiationException e) {
          e.printStackTrace();
            throw new InstantiationException("Error instantiation a Permission of class " + permissionClassName + " - " + e);
        } catch ( Exception e) {
          e.printStackTrace();
          throw new InstantiationException("Error creating a Permssion for security-permission-entry: " + permissionEntry + " - " + e);
        }
    } // end of parsePermissionEntry(String) 

    
	/**
	 * StringTokenizer first splits on whitespace until it finds "grant". nextToken("{") then
	 * switches the delimiter and consumes only the text before the '{'. From then on, ';' is the
	 * delimiter, so each permission statement and the final "}" arrive as separate entries.
	 */
	private void parsePermissionText() throws InstantiationException {
        permissions = new Permissions();
		StringTokenizer st = new StringTokenizer(permissionText);
		while (st.hasMoreTokens()) {
			String thisToken = st.nextToken();
			if (thisToken.equalsIgnoreCase("grant")) {
				// Ok - it begins.  We can toss out the next token,
				// which should be a '{'
				thisToken = st.nextToken("{");
				while (st.hasMoreTokens()) {
					Permission p = parsePermissionEntry(st.nextToken(";"));
					if (p != null) {
                        permissions.add(p);
                    }
				}
				
			}
		}
	}


    /**
     * Returns null unless enabled is true. When enabled is set only through enable() on an object
     * that was not parsed at construction, this is also null.
     */
    public PermissionCollection getPermissions() {
        if ( !enabled ) {
            return null;
        }

        return permissions;
    } // end of getPermissions()

    private class doGetProperty implements PrivilegedExceptionAction {
        private String m_propertyName;

        doGetProperty (String _propertyName) {
            super();
            m_propertyName = _propertyName;
        }

        public Object run() throws SecurityException, NullPointerException, IllegalArgumentException {
            return System.getProperty(m_propertyName);
        } // end of run()
    }
    
}
