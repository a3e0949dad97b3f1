package app.customtabs;

/**
 * The callback a Custom Tabs session reports to; it travels to the service as its binder.
 */
public interface ICustomTabsCallback extends android.os.IInterface {
}
