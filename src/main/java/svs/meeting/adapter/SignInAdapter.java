package svs.meeting.adapter;

/**
 * The sign-in adapter VoteSignInShowActivity declares a field of. Nothing creates one: the sign-in
 * screens fill their grid of unsigned seats with SignInAdapter2.
 */
public class SignInAdapter {
}
