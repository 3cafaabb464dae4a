/*
 * Declares one action that takes no arguments and returns nothing.
 */
package cn.dralevia.core.data;

public interface Importer {
    void run();
}
