/*
 * Base for generating an entity or session home class: it keeps the bean compilation it belongs to
 * and copies that compilation's remote flag at construction. It also emits DMS instrumentation
 * into the home's source. addDmsMethodVarDecl declares static noun and phase-event fields named
 * from a per-method prefix. addMethodWrapperDmsStart opens a try block, lazily creates those
 * objects inside static-init tags and starts timers. addMethodWrapperDmsEnd must follow the
 * wrapped body, since only it closes the try with a finally that stops the same timers.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;

public abstract class HomeCompilation extends ClassCompilation {
    protected BeanCompilation beanCompilation;
    /**
     * Copied once from the bean compilation in the constructor and not changed afterwards.
     */
    private boolean amIRemote;

    public boolean areYouRemote() {
        return amIRemote;
    }
    public HomeCompilation(BeanCompilation compilation, String name, Class aHomeInterface) {
        super(name, aHomeInterface);
        this.amIRemote = compilation.areYouRemote();
        this.beanCompilation = compilation;
    }

    public abstract com.dorbevel.server.ejb.deployment.BeanDescriptor getDescriptor();
    
     /** DMS flags */
    public final static byte DMS_CLIENT   = 0x1;
    public final static byte DMS_WRAPPER  = 0x2;
    public final static byte DMS_NOUN     = 0x4;
    public final static byte DMS_INVOKING_CLIENT = 0x8;
    
    /**
     * Emits the three static fields for the prefix between pre-static-init tags, so they exist
     * before the start code assigns them.
     */
    public void addDmsMethodVarDecl(String prefix, byte flags) {
      addPreStaticInitBgnTag(source);
      source.append("protected static NounIntf " + prefix + "_noun = null;\n");
      source.append("protected static PhaseEventIntf " + prefix + "_wrapperPE = null;\n");
      source.append("protected static PhaseEventIntf " + prefix + "_clientPE = null;\n");
      addPreStaticInitEndTag(source);
    }
    
    public void addMethodWrapperDmsStart(String unitStr, String prefix, 
                                         String methodStr, byte flags) {
      source.append("// DMS begins\n");
      // ctoken is declared only under DMS_CLIENT but started and stopped under
      // DMS_INVOKING_CLIENT, so callers passing DMS_INVOKING_CLIENT must also pass DMS_CLIENT.
      if ((flags&DMS_CLIENT)!=0) source.append("long ctoken = 0;\n");
      if ((flags&DMS_WRAPPER)!=0) source.append("long wtoken = 0;\n");
      
      // This try is left open; addMethodWrapperDmsEnd supplies its finally and closing brace.
      source.append("try {\n");
      source.append("if (ApplicationServer.DMS_GATE) {\n");
      addStaticInitBgnTag(source);
      // Application, jar and bean names are escaped for backslashes because they are placed inside
      // string literals of the generated source.
      source.append("beanTypeNoun = AbstractEJBHome.getTheBeanTypeNoun(\"" +
                    BeanCompilation.escapeBackSlash(getDescriptor().jar.getContainer().getApplication().getName()) + "\", \"" +
                    BeanCompilation.escapeBackSlash(getDescriptor().jar.getName()) + "\", \"" +
                    BeanCompilation.escapeBackSlash(getDescriptor().getName()) + "\", \"" +
                    getDescriptor().beanType + "\");\n");
      source.append(prefix + "_noun = " +
            "com.dorbevel.server.ejb.deployment.MethodDescriptor.getTheMethodNoun(beanTypeNoun, \""+
            methodStr+"\");\n");
      source.append(prefix + "_wrapperPE = (PhaseEventIntf) " +
            "ApplicationServer.phaseEventFactory().create("+prefix+"_noun, \"wrapper\", \"wrapper\");\n");
      source.append(prefix + "_wrapperPE.deriveMetric(SensorIntf.all);\n");
      source.append(prefix + "_clientPE = (PhaseEventIntf) " +
            "ApplicationServer.phaseEventFactory().create("+prefix+"_noun, \"client\", \"client\");\n");
      source.append(prefix + "_clientPE.deriveMetric(SensorIntf.all);\n");
      source.append("ApplicationServer.stateFactory().create("+prefix+"_noun, \"trans-attribute\", "+
            "\"\", \"trans attribute\", \"unspecified\");\n");
      addStaticInitEndTag(source);
      // Timers start only after the static-init section, so the phase events they use have been
      // created.
      if ((flags&DMS_WRAPPER)!=0)  source.append("wtoken = " + prefix + "_wrapperPE.start();\n");
      if ((flags&DMS_INVOKING_CLIENT)!=0) source.append("ctoken = " + prefix + "_clientPE.start();\n");
      source.append("}\n");
      source.append("// DMS ends\n");      
    }

    public void addMethodWrapperDmsEnd(String prefix, byte flags) {
      source.append("// DMS begins\n");
      // Closes the try opened by addMethodWrapperDmsStart; the stops run on normal return and on
      // exceptions while DMS_GATE is set.
      source.append("} finally {\n");
      source.append("if (ApplicationServer.DMS_GATE) {\n");
      if ((flags&DMS_WRAPPER)!=0)  source.append(prefix + "_wrapperPE.stop(wtoken);\n");
      if ((flags&DMS_INVOKING_CLIENT)!=0) source.append(prefix + "_clientPE.stop(ctoken);\n");
      source.append("}\n");
      source.append("}\n");      
      source.append("// DMS ends\n");
    }
}
