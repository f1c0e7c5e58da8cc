package sybevel.posteapp.appposteid;

/**
 * Abstract so it is never started directly; screens extend it to get the CommonBaseAct behaviour.
 */
public abstract class BaseAct extends CommonBaseAct {
}
