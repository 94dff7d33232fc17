/*
 * Empty class in the app package, with no members.
 */
package svs.meeting.app;

public class DataBindingInfo {
}
