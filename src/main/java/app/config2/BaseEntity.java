/*
 * Base for ORMLite entities: gives each row a database-generated integer id, which getId and
 * getRowId both return.
 */
package app.config2;

import com.j256.ormlite.field.DatabaseField;

public abstract class BaseEntity {

    public final static String ID_COLUMN = "id";

    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    protected int id;

    public int getId() {
        return id;
    }

    /**
     * @return this table's id or row id
     */
    public int getRowId() {
        return id;
    }
}
