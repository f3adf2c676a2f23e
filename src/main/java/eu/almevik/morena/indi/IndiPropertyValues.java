/*
 * Holds one INDI property's definition, with its item entries kept in a LinkedHashMap keyed by
 * item name in the order they were defined. The constructor fills that map from the definition
 * items, and setValues later writes new values into the same stored entries, so getters return
 * live objects. For switch properties under the OneOfMany or AtMostOne rule, the name of the
 * switch that is on is also kept in value; getSwitchOnName and isSwitchItemOn use it. Each
 * per-type getter returns null when the property is of a different type. isInRange checks a
 * proposed number against an item's min, max and step.
 */
package eu.almevik.morena.indi;

import eu.quavobex.indi.ProtocolListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Indi property values class
 *
 */
public class IndiPropertyValues implements IndiConstants {
    /** property name */
    private String name;
    /** property label */
    private String label;
    /** property group */
    private String group;
    /** property state */
    private ProtocolListener.State state;
    /** property permission */
    private ProtocolListener.Permission permission;
    /** property type */
    private PROP_TYPE type;
    /** property rule */
    private ProtocolListener.Rule rule;
    /** property values */
    private Map<String, ?> values;
    /** property value - for switch vectors this is the name of chosen switch val */
    private volatile Object value;

    /**
     * Instantiates a new indi generic properties class
     * 
     */
    public IndiPropertyValues(String name, String label, String group, ProtocolListener.State state,
            ProtocolListener.Permission permission, PROP_TYPE type, ProtocolListener.Rule rule, List<?> items) {
        this.name = name;
        this.label = label;
        this.group = group;
        this.state = state;
        this.permission = permission;
        this.type = type;
        this.rule = rule;

        // For a type other than SWITCH, NUMBER or TEXT, values stays null. A failed cast is only
        // printed, and it also leaves values null.
        try {
            if (type == PROP_TYPE.SWITCH) {
                Map<String, ProtocolListener.DefSwitch> values = new LinkedHashMap<String, ProtocolListener.DefSwitch>();
                for (Object obj : items) {
                    ProtocolListener.DefSwitch def = (ProtocolListener.DefSwitch) obj;
                    values.put(def.name, def);
                    // When several items are on, the last one wins, because each on item
                    // overwrites value. Under AnyOfMany, value stays null.
                    if (def.value && ((rule == ProtocolListener.Rule.OneOfMany) || (rule == ProtocolListener.Rule.AtMostOne))) {
                        this.value = def.name;
                    }
                }
                this.values = values;
            } else if (type == PROP_TYPE.NUMBER) {
                Map<String, ProtocolListener.DefNumber> values = new LinkedHashMap<String, ProtocolListener.DefNumber>();
                for (Object obj : items) {
                    ProtocolListener.DefNumber def = (ProtocolListener.DefNumber) obj;
                    values.put(def.name, def);
                }
                this.values = values;
            } else if (type == PROP_TYPE.TEXT) {
                Map<String, ProtocolListener.DefText> values = new LinkedHashMap<String, ProtocolListener.DefText>();
                for (Object obj : items) {
                    ProtocolListener.DefText def = (ProtocolListener.DefText) obj;
                    values.put(def.name, def);
                }
                this.values = values;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return name + " " + values;
    }

    public String getName() {
        return name;
    }

    public PROP_TYPE getType() {
        return type;
    }


    public void setValues(Map<String, ?> values, PROP_TYPE type) {
        try {
            // Under AtMostOne the name is cleared first, so an update that turns everything off
            // leaves no switch on. Example: value is "A" and the update is {A:false}; it ends null
            // under AtMostOne but stays "A" under OneOfMany.
            if (this.rule == ProtocolListener.Rule.AtMostOne) {
                this.value = null;
            }
            // The type argument, not the field, picks the branch, so it must match the type the
            // map was built with or the casts fail.
            if (type == PROP_TYPE.SWITCH) {
                for (Map.Entry<String, ?> en : values.entrySet()) {
                    String name = en.getKey();
                    ProtocolListener.DefSwitch def = (ProtocolListener.DefSwitch) this.values.get(name);
                    // Names that the definition did not declare are skipped. Known entries are
                    // changed in place.
                    if (def != null) {
                        def.value = (Boolean) en.getValue();
                        if (def.value && ((this.rule == ProtocolListener.Rule.OneOfMany) || (this.rule == ProtocolListener.Rule.AtMostOne))) {
                            this.value = def.name;
                        }                    
                    }
                }
            } else if (type == PROP_TYPE.NUMBER) {
                for (Map.Entry<String, ?> en : values.entrySet()) {
                    String name = en.getKey();
                    ProtocolListener.DefNumber def = (ProtocolListener.DefNumber) this.values.get(name);
                    if (def != null) {                    
                        // A non-Double or null value throws here. The exception is caught and
                        // printed, so entries already applied stay and the rest are dropped.
                        def.value = ((Double) en.getValue()).doubleValue();
                    }
                }
            } else if (type == PROP_TYPE.TEXT) {
                for (Map.Entry<String, ?> en : values.entrySet()) {
                    String name = en.getKey();
                    ProtocolListener.DefText def = (ProtocolListener.DefText) this.values.get(name);
                    if (def != null) {
                        def.value = (String) en.getValue();
                    }                    
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public void setState(ProtocolListener.State state) {
        this.state = state;
    }

    public String getSwitchOnName() {
        return (String) value;
    }

    public void setSwitchOnName(String switchOnName) {

    }

    /**
     * Returns null for a non-switch property and an empty list when no switch is on. The order
     * follows the definition.
     */
    public List<String> getSwitchOnNames() {
        List<String> names = new ArrayList<String>();
        if (type == PROP_TYPE.SWITCH) {
            // The unchecked cast depends on the constructor storing DefSwitch objects for a SWITCH
            // property.
            for (ProtocolListener.DefSwitch def : (Collection<ProtocolListener.DefSwitch>) values.values()) {
                if (def.value) {
                    names.add(def.name);
                }
            }
        } else {
            return null;
        }
        return names;

    }

    /**
     * A view of the map's keys in the definition's order, so it reflects later changes.
     */
    public Set<String> getItemNames() {
        return values.keySet();
    }

    public ProtocolListener.DefSwitch getSwitchItemValue(String name) {
        if (type == PROP_TYPE.SWITCH) {
            return (ProtocolListener.DefSwitch) values.get(name);
        } else {
            return null;
        }
    }

    public ProtocolListener.DefNumber getNumberItemValue(String name) {
        if (type == PROP_TYPE.NUMBER) {
            return (ProtocolListener.DefNumber) values.get(name);
        } else {
            return null;
        }
    }

    public ProtocolListener.DefText getTextItemValue(String name) {
        if (type == PROP_TYPE.TEXT) {
            return (ProtocolListener.DefText) values.get(name);
        } else {
            return null;
        }
    }
    
    public boolean isSwitchItemOn(String name) {
        boolean result = false;
        if ((type == PROP_TYPE.SWITCH) && (name != null)) {       
            // AnyOfMany scans every item, while the one-of rules compare against the tracked
            // switch name.
            switch(rule) {
                case AnyOfMany:
                    result = getSwitchOnNames().contains(name);
                    break;
                case AtMostOne:
                case OneOfMany:
                    result = name.equals(value);
                    break;
                
            }
        }
        return result;
    }  
    
    public boolean isInRange(String name, Double newValue) {
        ProtocolListener.DefNumber def = getNumberItemValue(name);
        boolean result;
        // An unknown item or a non-number property accepts any value. min and max both zero counts
        // as having no bounds.
        if ((def == null) ||
          ((def.min == 0) && (def.max == 0)) ) {
            result = true;
        } else {
          result = (newValue >= def.min) && (newValue <= def.max);
          if (result && (def.step != 0))
          {
            // The value must be a whole number of steps above min. With min 0 and step 0.5, 1.5
            // gives 3 steps and passes, while 1.2 gives 2.4 and fails. The 1e-9 tolerance absorbs
            // rounding: with min 0.1 and step 0.1, 0.3 gives 1.9999999999999998, which still
            // passes.
            double steps = (newValue - def.min) / def.step;
            result =  Math.abs(Math.rint(steps) - steps) <  1e-9;
          }
        } 
        return result;
      
    } 

}
