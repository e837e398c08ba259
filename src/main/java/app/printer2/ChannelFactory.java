package app.printer2;

import datasource.OpenException;

// Opens the data channel for the track at index.
public interface ChannelFactory {
    PrinterStatus createChannel(int index) throws OpenException;
}
