/*
 * Holds the data for one object as public fields: IDs, position, type, HTML, and table, record and
 * field references. Each field starts as zero, an empty string or false.
 */
package Mappers;

public class ObjectMap {
    public Integer objectID  =0;
    public String objectHTML="";
    public Integer parentID=0;
    public Integer sectionID=0;
    public Integer positionID=0;
    public Integer objectType=0;
    public Boolean withData=false;
    public String tableID="";
    public String recID="";
    public String fieldID="";
    public String formDivID="";
    public String fullObjID="";
}
