// Stand-in for the host platform's interface MessagePublisher, used to run the plug-ins here.
package kd.bos.mq;

/** Publishes messages to one queue; MQFactory records what is published. */
public interface MessagePublisher {

    void publish(Object message);

    void close();
}
