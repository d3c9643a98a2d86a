/*
 * Stand-in for react-native-share's ShareApplication (see README): the share library asks the
 * Application for the FileProvider authority of shared files through it.
 */
package cl.json;

public interface ShareApplication {
  String getFileProviderAuthority();
}
