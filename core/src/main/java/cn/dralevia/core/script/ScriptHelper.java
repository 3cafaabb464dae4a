/*
 * Contract for evaluating script expressions over javax.script bindings, calling members on
 * objects, and testing boolean conditions.
 */
package cn.dralevia.core.script;

import javax.script.Bindings;

public interface ScriptHelper {
    Bindings getBindings();

    void setBindings(Bindings bindings);

    Object eval(String expr);

    Object eval(String expr, Bindings context) throws Exception;

    Object call(Object obj, String call);

    boolean test(String expr);
}
