package androidx.databinding;

/**
 * The component that bindings take for binding adapters. The app's layouts use no binding
 * adapters, so it has no methods.
 */
public interface DataBindingComponent {
}
