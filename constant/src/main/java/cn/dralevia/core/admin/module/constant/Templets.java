/*
 * Declares one shared string constant that other classes can reference.
 */
package cn.dralevia.core.admin.module.constant;

public interface Templets {

    /**
     * Interface fields are implicitly public, static and final.
     */
    public  static final String TEMPLET_SWITCH_STATE="#tableSwitchState";
}
