// Stand-in for Oracle DMS: an inert noun named by its path; no registry is kept, so no noun is found by type.
package oracle.dms.instrument;

public class Noun implements NounIntf
{
    protected String name;
    protected String type;

    protected Noun(String name, String type)
    {
        this.name = name;
        this.type = type;
    }

    public static Noun create(String path, String type)
    {
        return new Noun(path, type);
    }

    public static Noun create(NounIntf parent, String name, String type)
    {
        return new Noun((parent == null ? "" : parent.toString()) + "/" + name, type);
    }

    public static Noun[] getNounsByType(String type)
    {
        return new Noun[0];
    }

    public String toString()
    {
        return name;
    }
}
