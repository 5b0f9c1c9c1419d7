package mc.chronantivpn.hu.state;

// The outcome of a check: passed (SUCCESS), refused (UNSUCCESS) or could not be decided (ERROR).
public enum Tristate {
    SUCCESS,
    UNSUCCESS,
    ERROR
}
