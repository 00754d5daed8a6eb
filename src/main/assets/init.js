/*
 * Core script. Init runs it in every script's global scope after the Java modules are bound,
 * so what it defines is global for main, child and page scripts alike.
 */

/** The data of a V2 page node by its id: getData(), setData(value), appendData(value). */
function V2UiNode(id) {
    return new Packages.top.ralravex.script.js.V2UiNode(String(id));
}
