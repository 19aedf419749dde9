public class AppDefinition { public static void main(String[] a) {} }
