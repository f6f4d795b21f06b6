package io.rollout.client;

/**
 * Setup moves Initial to SettingUp, then Set or Corrupted. Reset passes through ShuttingDown back
 * to Initial.
 */
public enum CoreState {
    
    /**
     * Initial state of the SDK, before setup was performed.
     */
    Initial,

    /**
     * SDK is in the setup process.
     */
    SettingUp,
    
    /**
     * SDK is successfully setup;
     */
    Set,
    
    /**
     * SDK is in the shutdown process.
     */
    ShuttingDown,
    
    /**
     * State of SDK when initialization failed; a shutdown or a new setup resets it.
     */
    Corrupted,
}
