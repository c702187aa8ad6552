// Stand-in for the host platform's enum ErrorLevel, used to run the plug-ins here.
package kd.bos.entity.operate.result;

public enum ErrorLevel {
    Warning, Error, FatalError
}
