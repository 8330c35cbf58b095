/*
 * Holds a parsed quiz result: the reveal answer text, body and image, plus trivia counts of
 * questions, score and correct answers with their image. It is tied to a user, a quiz and an
 * event.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

public class QuizRevealJson {

  @JsonParsableAttribute(required = false)
  public String user_id;

  @JsonParsableAttribute(required = false)
  public String quiz_id;

  /**
   * From here on the name attribute gives the JSON key actually read, so "reveal" fills
   * quiz_reveal_answer and "questions" fills quiz_trivia_questions.
   */
  @JsonParsableAttribute(name = "reveal", required = false)
  public String quiz_reveal_answer;

  @JsonParsableAttribute(name = "reveal_body", required = false)
  public String quiz_reveal_answer_body;

  @JsonParsableAttribute(name = "reveal_image", required = false)
  public String quiz_reveal_answer_image;

  @JsonParsableAttribute(name = "questions", required = false)
  public Integer quiz_trivia_questions;

  @JsonParsableAttribute(name = "score", required = false)
  public Integer quiz_trivia_score;

  @JsonParsableAttribute(name = "correct", required = false)
  public Integer quiz_trivia_correct;

  @JsonParsableAttribute(name = "image", required = false)
  public String quiz_trivia_image;

  @JsonParsableAttribute(name = "event_id", required = false)
  public Integer event_id;
}
