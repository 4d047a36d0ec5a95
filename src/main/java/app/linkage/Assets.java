package app.linkage;

/** The saved asset entries; kept and written back the way the session store keeps its entries. */
public class Assets extends SessionStore {
}
