/*
 * Registers the app module's generated binding mapper with the merged mapper when it is
 * constructed.
 */
package androidx.databinding;

/**
 * DataBindingUtil loads this class by name; it merges the app's mapper with the libraries'.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.teldaria.app.t_forwarder.DataBinderMapperImpl());
    }
}
