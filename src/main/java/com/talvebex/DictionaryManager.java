package com.talvebex;

import java.util.HashMap;

public class DictionaryManager {

    HashMap<String,Object> contents = new HashMap<String, Object>();

    public Object createNewInstance(String thisKey,Object thisInstance)
    {
        Object retValue = thisInstance;
        return retValue;
    }
    public void addToDict(String thisKey,Object thisInstance){
        Object testVal;
        testVal = contents.get(thisKey);
        if (testVal==null)
        {
            Object newInstance = createNewInstance(thisKey,thisInstance);
            contents.put(thisKey, newInstance);
        }

    }

    public void removeFromDict(String ThisKey){
        contents.remove(ThisKey);
    }

    public Object getFromDict(String ThisKey){
        Object retval = contents.get(ThisKey);
        return retval;
    }


}
