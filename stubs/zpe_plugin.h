/*
 * Stand-in: the C interface between the stand-in native bridge (zpe_native_bridge.c) and a binary
 * plugin library. The product's own plugin interface is not in the repository; this one is the
 * stand-in bridge's own.
 *
 * A plugin library exports these functions. Every text is the JSON text that
 * ZPEJNIBinaryPluginRuntime passes: arguments are an array of tagged values such as
 * [{"type":"number","value":3}], a property value is one tagged value, and an answer is a result
 * such as {"kind":"value","value":{"type":"number","value":3}} or
 * {"kind":"object","objectType":"Counter","handle":2}. Texts a plugin answers are allocated with
 * malloc and freed by the bridge; NULL means no answer, and zpe_plugin_create answers 0 when it
 * made no object.
 */
#ifndef ZPE_PLUGIN_H
#define ZPE_PLUGIN_H

int zpe_plugin_abi_version(void);
char *zpe_plugin_descriptor(void);
long long zpe_plugin_create(const char *object, const char *arguments);
char *zpe_plugin_invoke(long long handle, const char *object, const char *method, const char *arguments);
char *zpe_plugin_invoke_function(const char *function, const char *arguments);
char *zpe_plugin_get_property(long long handle, const char *object, const char *name);
void zpe_plugin_set_property(long long handle, const char *object, const char *name, const char *value);
void zpe_plugin_destroy(long long handle, const char *object);

#endif
