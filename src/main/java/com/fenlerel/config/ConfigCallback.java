package com.fenlerel.config;

/**
 * Told when a remote configuration fetch ends. Either way the values read afterwards are valid:
 * the in-app defaults, or the fetched values once activated.
 */
public interface ConfigCallback
{
    void onSuccess();

    void onFailure();
}
