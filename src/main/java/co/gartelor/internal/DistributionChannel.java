package co.gartelor.internal;

/**
 * Distribution channel of the installed build.
 */
public enum DistributionChannel {
  DEVELOPMENT,
  TEST_INSTALLER,
  PLAY_STORE,
  /**
   * BackendValidator warns for this the same as for PLAY_STORE.
   */
  UNKNOWN;
}
