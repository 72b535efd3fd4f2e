/*
 * Stand-in binary plugin for ZPE: a small plugin library that the stand-in native bridge
 * (zpe_native_bridge.c) loads through the interface in zpe_plugin.h. The product's plugins are
 * not in the repository.
 *
 * It offers one object type, Counter, whose state is kept per handle: it is created with an
 * optional start value, has a readable and writable property "value", a method add(amount) that
 * adds to it and answers the new value, and a method copy() that answers a new Counter. Its one
 * function, multiply(a, b), answers the product of its arguments.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "zpe_plugin.h"

static const char *DESCRIPTOR = "{\"abiVersion\":1,\"name\":\"stand-in\",\"version\":\"1.0\","
        "\"objects\":[{\"name\":\"Counter\","
        "\"constructorParameters\":[{\"name\":\"start\",\"type\":\"number\",\"optional\":true}],"
        "\"properties\":[{\"name\":\"value\",\"type\":\"number\",\"readable\":true,\"writable\":true}],"
        "\"methods\":[{\"name\":\"add\",\"parameters\":[{\"name\":\"amount\",\"type\":\"number\"}],\"returnType\":\"number\"},"
        "{\"name\":\"copy\",\"parameters\":[],\"returnType\":{\"type\":\"object\",\"objectType\":\"Counter\"}}]}],"
        "\"functions\":[{\"name\":\"multiply\",\"parameters\":[{\"name\":\"a\",\"type\":\"number\"},"
        "{\"name\":\"b\",\"type\":\"number\"}],\"returnType\":\"number\"}]}";

/* The value of each Counter, by handle - 1; a destroyed Counter is no longer alive. */
static double *values;
static int *alive;
static long long counter_count;

/*
 * Reads tagged number values, such as [{"type":"number","value":3}] or {"type":"number","value":3},
 * into numbers. Answers how many were read, or -1 when a value is not a number or there are more
 * than most.
 */
static int read_numbers(const char *text, double *numbers, int most) {
    int count = 0;
    const char *type;
    while (text != NULL && (type = strstr(text, "\"type\":\"")) != NULL) {
        const char *value = strstr(type, "\"value\":");
        if (count == most || strncmp(type + 8, "number\"", 7) != 0 || value == NULL) {
            return -1;
        }
        numbers[count++] = strtod(value + 8, (char **) &text);
    }
    return count;
}

static char *number_result(double number) {
    char *answer = malloc(96);
    if (number == (double) (long long) number) {
        snprintf(answer, 96, "{\"kind\":\"value\",\"value\":{\"type\":\"number\",\"value\":%lld}}", (long long) number);
    } else {
        snprintf(answer, 96, "{\"kind\":\"value\",\"value\":{\"type\":\"number\",\"value\":%.17g}}", number);
    }
    return answer;
}

static double *counter(long long handle, const char *object) {
    if (strcmp(object, "Counter") != 0 || handle < 1 || handle > counter_count || !alive[handle - 1]) {
        return NULL;
    }
    return &values[handle - 1];
}

static long long new_counter(double value) {
    values = realloc(values, sizeof(double) * (counter_count + 1));
    alive = realloc(alive, sizeof(int) * (counter_count + 1));
    values[counter_count] = value;
    alive[counter_count] = 1;
    return ++counter_count;
}

int zpe_plugin_abi_version(void) {
    return 1;
}

char *zpe_plugin_descriptor(void) {
    return strdup(DESCRIPTOR);
}

long long zpe_plugin_create(const char *object, const char *arguments) {
    double start[1] = {0};
    if (strcmp(object, "Counter") != 0 || read_numbers(arguments, start, 1) < 0) {
        return 0;
    }
    return new_counter(start[0]);
}

char *zpe_plugin_invoke(long long handle, const char *object, const char *method, const char *arguments) {
    double *value = counter(handle, object);
    double amount[1];
    if (value != NULL && strcmp(method, "add") == 0 && read_numbers(arguments, amount, 1) == 1) {
        *value += amount[0];
        return number_result(*value);
    }
    if (value != NULL && strcmp(method, "copy") == 0) {
        char *answer = malloc(96);
        snprintf(answer, 96, "{\"kind\":\"object\",\"objectType\":\"Counter\",\"handle\":%lld}", new_counter(*value));
        return answer;
    }
    return NULL;
}

char *zpe_plugin_invoke_function(const char *function, const char *arguments) {
    double factors[2];
    if (strcmp(function, "multiply") != 0 || read_numbers(arguments, factors, 2) != 2) {
        return NULL;
    }
    return number_result(factors[0] * factors[1]);
}

char *zpe_plugin_get_property(long long handle, const char *object, const char *name) {
    double *value = counter(handle, object);
    return value == NULL || strcmp(name, "value") != 0 ? NULL : number_result(*value);
}

void zpe_plugin_set_property(long long handle, const char *object, const char *name, const char *text) {
    double *value = counter(handle, object);
    double number[1];
    if (value != NULL && strcmp(name, "value") == 0 && read_numbers(text, number, 1) == 1) {
        *value = number[0];
    }
}

void zpe_plugin_destroy(long long handle, const char *object) {
    if (counter(handle, object) != NULL) {
        alive[handle - 1] = 0;
    }
}
