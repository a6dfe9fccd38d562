package app.imaging;

// Run on a worker's stack: value, start position and flush mark
final class RunEntry2 { public int value = 0,start = 0,mark = 0; }
