// Stand-in for the data binding runtime: the component interface that the build generates; this
// app's bindings use no instance adapters, so it has no members.
package android.databinding;

public interface DataBindingComponent {
}
