package cn.dralevia.core.meta.loader;

public abstract class AbstractLoader {

    /**
     * Loads this loader's resources; with update, what is already stored is rewritten.
     */
    public abstract void execute(boolean update);

    /**
     * Runs once every loader has run execute.
     */
    public void doLast() {
    }
}
