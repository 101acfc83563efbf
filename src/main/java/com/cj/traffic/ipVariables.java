/*
 * Declares the ipAddress String and banTime Date scripting variables that the iterating tag sets,
 * so a JSP can use them by name.
 */
package com.cj.traffic;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ipVariables extends TagExtraInfo{
    public ipVariables(){
        super();
    }

    public VariableInfo[] getVariableInfo(TagData tagData){
        // NESTED scope makes each variable visible only between the tag's start and end; true asks
        // the container to declare it.
        VariableInfo vi1 = new VariableInfo("ipAddress",
                                             "java.lang.String",
                                             true,
                                             VariableInfo.NESTED);

        VariableInfo vi2 = new VariableInfo("banTime",
                                             "java.util.Date",
                                             true,
                                             VariableInfo.NESTED);

        return new VariableInfo[] { vi1, vi2 };
    }
}
