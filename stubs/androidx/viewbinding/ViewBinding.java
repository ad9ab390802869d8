// Stand-in for androidx.viewbinding.ViewBinding (the Android Gradle plugin's view binding runtime, which no
// Maven Central package serves): the interface that the generated binding classes implement.
package androidx.viewbinding;

public interface ViewBinding {
    android.view.View getRoot();
}
