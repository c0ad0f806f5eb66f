/*
 * Holds the name of one parameter file and reaches its database through the application's
 * connection dictionary, so callers can run raw SQL statements against it.
 */
package Data;

import com.quadano.makeapp.MakeApp;
import com.quadano.makeapp.PageHolder;

public class ParTB {

    public boolean getFromData = false;
    private MakeApp app;
    private String parName;

    public ParTB(PageHolder pageHolder, String parName, String formID) {
        app = (MakeApp) pageHolder.getApplication();
        this.parName = parName;
    }

    //Runs the given statement on the parName file
    public void rawSql(String tableID, String sql, boolean select) {
        app.dbConnDict.getConnection(parName).execSQL(sql);
    }
}
