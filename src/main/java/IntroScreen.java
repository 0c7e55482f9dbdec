/**
 * The intro screen type that DCPizza's music choice tests for; nothing creates one.
 */
public abstract class IntroScreen extends KeyHoldTimer {
}
