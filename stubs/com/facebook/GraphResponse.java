// Stand-in for the Facebook SDK's GraphResponse: nothing of it is read here.
package com.facebook;

public class GraphResponse {
}
