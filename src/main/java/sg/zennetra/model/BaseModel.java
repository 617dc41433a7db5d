/*
 * Common Serializable parent, so every model subclass is Java-serializable along with its fields.
 */
package sg.zennetra.model;

import java.io.Serializable;

public class BaseModel implements Serializable {

}
