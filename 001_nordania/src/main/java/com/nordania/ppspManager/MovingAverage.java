package com.nordania.ppspManager;

/**
 * Class which implements a Moving Average, also called Rolling Average
 */
public class MovingAverage {

  /**
   * Expected to be at least 1. With 0 the first addValue reaches the full branch while tail is
   * still null.
   */
  int windowLength;
  private Item head;
  /**
   * The list runs from head, the oldest value, to tail, the newest. size never exceeds
   * windowLength.
   */
  private Item tail;
  private int size;
  
  /**
   * Each value in the Moving Average is an item
   */
  public class Item{
    double value;
    Item next;
    public Item(double value){
      this.value = value;
      this.next = null;
    }
  }

  /**
   * Simple constructor
   * @param windowLength number of values averaged
   */
  public MovingAverage(int windowLength){
    this.windowLength = windowLength;
    head = null;
    tail = null;
    size = 0;
  }

  /**
   * Add value to the list. The head will be removed if list is full.
   * @param value value to add
   */
  public void addValue(double value){
    if (size < windowLength){ //not full yet
      Item temp = new Item(value);
      //Handle the case where the list is empty
      if (head == null){
        head = temp;
        head.next = null;
        tail = head;
      }else if (head.next == null){
        //here we add the second item. We will make our tail now
        tail = temp;
        tail.next = null;
        head.next = tail;
      }else{
        //If the list is not empty, add to tail
        tail.next = temp;
        tail = tail.next;
        tail.next = null;
      }
      size++;
    }else{
      //in the case where we are full, iterate to the next
      tail.next = head;
      tail = tail.next;
      head = head.next;
      tail.value = value;
      tail.next = null;
    }
  }  

  /**
   * Add value to Moving Average and return the average of the entire Moving Average
   * @param value value to add
   * @return average of the values in the window
   */
  public double addValueGetAverage(double value){
    
    double average = 0;
    
    if (size < windowLength){ //not full yet
      Item temp = new Item(value);
      //Handle the case where the list is empty
      if (head == null){
        head = temp;
        head.next = null;
        tail = head;
      }else if (head.next == null){
        //here we add the second item. We will make our tail now
        tail = temp;
        tail.next = null;
        head.next = tail;
      }else{
        //If the list is not empty, add to tail
        tail.next = temp;
        tail = tail.next;
        tail.next = null;
      }
      size++;
    }else{
      //in the case where we are full, iterate to the next
      tail.next = head;
      tail = tail.next;
      head = head.next;
      tail.value = value;
      tail.next = null;
    }
    
    // Sums from head across exactly size nodes. For [2,3,4] the result is 9/3 = 3.0.
    Item current = head;
    
    //Get the average
    for (int i = 0; i < size; i++){
      average += current.value;
      current = current.next;
    }
    
    average /= size;
    
    return average;
    
  }  
  
  /**
   * clear all items
   */
  public void clear(){
    // Dropping head and tail lets the whole chain be garbage-collected. The window length is kept.
    this.head = null;
    this.tail = null;
    this.size = 0;
  }
}
