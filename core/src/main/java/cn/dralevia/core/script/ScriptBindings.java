package cn.dralevia.core.script;

import java.util.Map;

import javax.script.SimpleBindings;

/**
 * Script bindings over the given map: reads and writes go to that same map.
 */
public class ScriptBindings extends SimpleBindings {

    private final Map<String, Object> variables;

    public ScriptBindings(Map<String, Object> variables) {
        super(variables);
        this.variables = variables;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}
