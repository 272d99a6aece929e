/*
 * Gives typed access to the prior retrieve properties: each getter reads the Properties again,
 * while the field manager is built once with the config, reading imfields.cfg at that time.
 */
package mellevex.dcprocessing;

import mellevex.imtables.IMFieldManager;
import mellevex.tables.TableParams;

import java.util.Properties;

/** Prior retrieve configuration: Fields that a prior needs, MaxPriors retrieved at the most. */
public class PriorRetrieveConfig {
    Properties props;
    IMFieldManager fieldManager = new IMFieldManager();

    public PriorRetrieveConfig(Properties props) {
        this.props = props;
    }

    public String[] getFields() {
        return TableParams.decomposeFields(new String[] {props.getProperty("Fields", "")});
    }

    public int getMaxPriors() {
        // The value is parsed on every call, and an unset MaxPriors gives 0.
        return Integer.parseInt(props.getProperty("MaxPriors", "0"));
    }

    public IMFieldManager getFieldManager() {
        return fieldManager;
    }
}
