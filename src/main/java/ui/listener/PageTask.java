package ui.listener;

/** A piece of work that is marked finished from outside once its effect has ended. */
public interface PageTask {
    void complete();
}
