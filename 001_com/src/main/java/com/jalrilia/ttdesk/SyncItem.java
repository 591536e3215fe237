/*
 * Carries one sync value in one of three shapes: a plain text, an id with a label, or an id, label
 * and item list. The constructor used sets kind, and fields that constructor does not set stay 0
 * or null. The item list is stored by reference.
 */
package com.jalrilia.ttdesk;

import java.util.ArrayList;

class SyncItem {
  final static int TYPE_NAME = 1;
  final static int TYPE_ID_NAME = 2;
  final static int TYPE_FULL = 3;
  private int kind = 0;
  private int id;
  private String label;
  private String text;
  private ArrayList items;

  SyncItem(String text) {
    kind = TYPE_NAME;
    this.text = text;
  }

  SyncItem(int id, String label) {
    kind = TYPE_ID_NAME;
    this.id = id;
    this.label = label;
  }

  SyncItem(int id, String label, ArrayList items) {
    kind = TYPE_FULL;
    this.id = id;
    this.label = label;
    this.items = items;
  }

  int getKind() {
    return kind;
  }

  int getId() {
    return id;
  }

  String getLabel() {
    return label;
  }

  String getText() {
    return text;
  }

  ArrayList getItems() {
    return items;
  }
}
