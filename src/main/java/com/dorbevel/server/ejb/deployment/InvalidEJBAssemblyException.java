/*
 * Deployment failure that keeps an EJB specification section number and, when both message and
 * section are set, adds a pointer to that section to the message.
 */
package com.dorbevel.server.ejb.deployment;

public class InvalidEJBAssemblyException
    extends InstantiationException
{
    private String section;

    public InvalidEJBAssemblyException(String message, String section) {
        super(message);
        this.section = section;
    }


    public String getMessage()
    {
        String message = super.getMessage();
        // A null message stays null rather than becoming "null, see section ..."; a null section
        // leaves the message unchanged.
        if(message != null && section != null)
            message += ", see section " + section + " of the EJB specification";
        return message;
    }


    public String getSection()
    {
        return section;
    }
}
